/*
 * Puts two unrelated two-argument actions behind one function type. Kind 1 searches text for the
 * earliest of several delimiters and returns the match's index and the delimiter's length, or null
 * when there is no match. Any other kind saves weight and height through the activity's view model
 * and returns Unit once the write has been launched.
 */
package org.garvitec.ui

import org.garvitec.MainActivity

/**
 * Saves the profile's weight and height through the activity's view model; kind 1 finds the next
 * delimiter instead. kind picks the branch and fixes the types that p1, p2 and captured must have;
 * otherwise the casts fail.
 */
class ProfileAction(val kind: Int, val captured: Any?) : (Any?, Any?) -> Any? {

    /**
     * The changed argument is dropped.
     */
    constructor(changed: Int, kind: Int, captured: Any?) : this(kind, captured)

    override fun invoke(
            p1: Any?,
            p2: Any?,
          ): Any? {
        return when (kind) {
          1 -> {
            // Finds the first delimiter at or after the start index; yields its index and length.
            val sequence = p1 as CharSequence
            val startIndex = p2 as Int
            val delimiters = captured as List<String>
            // With a single delimiter, a plain indexOf search is enough.
            val found: Pair<Int, String>? = if (delimiters.size == 1) {
              val delimiter = delimiters.single()
              val index = sequence.indexOf( delimiter , startIndex )
              // A miss gives null, which the last step passes on unchanged.
              if (index >= 0) Pair( index , delimiter ) else null
            } else {
              // A negative start index is clamped to zero. Positions are tried in order, so the
              // earliest match wins. At the same position, the delimiter listed first wins.
              val indices = IntRange( if (startIndex >= 0) startIndex else 0 , sequence.length )
              if (sequence is String) {
                // At each position, the first delimiter that matches there is taken, comparing
                // case-sensitively. firstNotNullOfOrNull stops at the first position that yields a
                // match.
                indices.firstNotNullOfOrNull { index ->
                  delimiters.firstOrNull { delimiter -> delimiter.regionMatches( 0 , sequence , index , delimiter.length , false ) }
                    ?.let { Pair( index , it ) }
                }
              } else {
                indices.firstNotNullOfOrNull { index ->
                  delimiters.firstOrNull { delimiter -> delimiter.regionMatches( 0 , sequence , index , delimiter.length , false ) }
                    ?.let { Pair( index , it ) }
                }
              }
            }
            // Returns null when no delimiter occurs. For example, delimiters "," and ";" in
            // "a;b,c" from 0 give (1, 1).
            found?.let { Pair( it.first , it.second.length ) }
          }
          else -> {
            (captured as MainActivity).vm.saveProfile( p1 as Double , p2 as Double )
            // SettingsScreen divides by its shown-unit factors before calling, so p1 and p2 arrive
            // as kilograms and centimetres.
            Unit
          }
        }
      }

}
