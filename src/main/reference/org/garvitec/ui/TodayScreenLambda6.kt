/*
 * Runs one of four two-argument bodies picked by classId. Ids 0 and anything above 2 draw
 * StatDivider or EmptyHistory with the given composer, 1 folds context elements into text, and 2
 * merges an element into a coroutine context.
 */
package org.garvitec.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.Unit
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * classId is fixed at construction, so every call on one instance takes the same branch.
 */
class TodayScreenLambda6(private val classId: Int) : Function2<Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    when (classId) {
      0 -> {
        val composer: ComposerImpl = p1 as ComposerImpl
        // The Int argument is only cast; the changed flags always come from 1.
        p2 as Int
        StatDivider(AnchoredGroupPath.updateChangedFlags(1), composer)
        return Unit
      }
      1 -> {
        // Joins the context's elements into a comma-separated text.
        val acc: String = p1 as String
        val element: CoroutineContext.Element = p2 as CoroutineContext.Element
        // Folding from "" over A then B gives "A", then "A, B".
        return if (acc.length == 0) {
          element.toString()
        } else {
          acc + ", " + element
        }
      }
      2 -> {
        // Adds the element to the context, replacing one under the same key;
        // an interceptor found in the rest is combined in separately.
        val context: CoroutineContext = p1 as CoroutineContext
        val element: CoroutineContext.Element = p2 as CoroutineContext.Element
        // If the key is already present, the old element is dropped, so only the new one stays.
        var left: CoroutineContext = context.minusKey(element.key)
        if (left === EmptyCoroutineContext) {
          return element
        }
        val interceptor: ContinuationInterceptor? =
            left.get(ContinuationInterceptor.Key) as ContinuationInterceptor?
        if (interceptor == null) {
          return CombinedContext(left, element)
        }
        left = left.minusKey(ContinuationInterceptor.Key)
        if (left === EmptyCoroutineContext) {
          return CombinedContext(element, interceptor)
        }
        return CombinedContext(CombinedContext(left, element), interceptor)
      }
      else -> {
        val composer: ComposerImpl = p1 as ComposerImpl
        p2 as Int
        EmptyHistory(AnchoredGroupPath.updateChangedFlags(1), composer)
        return Unit
      }
    }
  }
}
