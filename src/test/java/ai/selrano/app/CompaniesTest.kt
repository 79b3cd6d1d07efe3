/*
 * Checks how Companies keeps its ordered list and current company through repeated adds and
 * removals.
 */
package ai.selrano.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompaniesTest {
    // 追加、同站只记一次、去掉当前的换成剩下第一家
    @Test fun addDedupeRemove() {
        val a = "https://acme.platform.example"; val b = "https://beta.platform.example"; val x = T.app
        // "$a:443/" is the same site as a, so the list keeps a once, while current holds the exact
        // string that was set.
        Companies.setCurrent(x, a); Companies.setCurrent(x, b); Companies.setCurrent(x, "$a:443/")
        assertEquals(listOf(a, b), Companies.list(x))
        assertEquals("$a:443/", Companies.current(x))
        Companies.remove(x, b)
        assertEquals(listOf(a) to "$a:443/", Companies.list(x) to Companies.current(x))
        // Removing the current company makes the first remaining one current.
        Companies.setCurrent(x, b); Companies.remove(x, b)
        assertEquals(listOf(a) to a, Companies.list(x) to Companies.current(x))
    }
}
