/*
 * Checks that UnlimitedChannel hands a sent element straight to a receiver that is already
 * suspended, and queues later sends in order. CoroutineStart.UNDISPATCHED runs the async body
 * until receive suspends, so the first send finds a receiver waiting. Every send returns
 * AbstractChannel.OFFER_SUCCESS, whether the element was delivered or queued.
 */
package library

import app.channel.AbstractChannel
import app.channel.UnlimitedChannel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    @Test
    fun handsAnElementToAWaitingReceiverAndQueuesTheRest() = runBlocking {
        val channel = UnlimitedChannel<String>(null)
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { channel.receive() }
        assertTrue(waiting.isActive)
        assertSame(AbstractChannel.OFFER_SUCCESS, channel.send("nitrates"))
        assertEquals("nitrates", waiting.await())

        assertSame(AbstractChannel.OFFER_SUCCESS, channel.send("hardness"))
        assertSame(AbstractChannel.OFFER_SUCCESS, channel.send("radiation"))
        // Queued elements come out in the order they were sent.
        assertEquals("hardness", channel.receive())
        assertEquals("radiation", channel.receive())
    }
}
