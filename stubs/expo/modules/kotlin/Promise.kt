// Stand-in for Expo's Android runtime (expo.modules.kotlin), which no reachable registry serves:
// only the members this project's modules call. The host (Expo, here the example) implements it.
package expo.modules.kotlin

/** The JavaScript promise of one AsyncFunction call. */
fun interface Promise {
  /**
   * Only resolve exists in this stub; Expo's Promise also has reject.
   */
  fun resolve(value: Any?)
}
