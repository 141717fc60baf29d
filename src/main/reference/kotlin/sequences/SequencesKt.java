/*
 * Sequence helpers: firstOrNull and toList drain an iterator, while generateSequence and
 * mapNotNull only build FilteringSequence wrappers without iterating.
 */
package kotlin.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.UnsignedKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

import org.garvitec.ble.FrameLog$$ExternalSyntheticLambda0;
import org.garvitec.ui.AppAction;

public abstract class SequencesKt extends SequencesKt__SequencesJVMKt {
   /**
    * Returns null both for an empty sequence and for one whose first element is null.
    */
   public static Object firstOrNull(FilteringSequence sequence) {
      FilteringSequence$iterator$1 iterator = new FilteringSequence$iterator$1(sequence);
      return iterator.hasNext() ? iterator.next() : null;
   }

   public static Sequence generateSequence(Object seed, final Function1 function) {
      // A null seed returns EmptySequence.INSTANCE and never calls function; otherwise the seed is
      // wrapped in an AppAction.
      return (Sequence)(seed == null ? EmptySequence.INSTANCE : new FilteringSequence(1, new AppAction(3, seed), function));
   }

   public static FilteringSequence mapNotNull(Sequence sequence, Function1 transform) {
      FilteringSequence mapped = new FilteringSequence(sequence, transform);
      FrameLog$$ExternalSyntheticLambda0 predicate = new FrameLog$$ExternalSyntheticLambda0(2);
      // Stacks a second FilteringSequence with the predicate over the mapped one.
      return new FilteringSequence(0, mapped, predicate);
   }

   public static List toList(Sequence sequence) {
      Iterator iterator = sequence.iterator();
      List result;
      // Picks the result by size: none gives EmptyList.INSTANCE, one element a gives listOf(a),
      // and a, b gives a new ArrayList [a, b].
      if (!iterator.hasNext()) {
         result = EmptyList.INSTANCE;
      } else {
         Object first = iterator.next();
         if (!iterator.hasNext()) {
            result = UnsignedKt.listOf(first);
         } else {
            ArrayList list = new ArrayList();
            list.add(first);

            while(iterator.hasNext()) {
               list.add(iterator.next());
            }

            result = list;
         }
      }

      return result;
   }
}
