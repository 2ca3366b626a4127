package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableListMultimap;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The small helpers: capacity growth, the bounded map, the iterators, IndexedJson and CallbackHandler. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static List<Object> drain(Iterator<?> iterator) {
        List<Object> values = new ArrayList<>();
        iterator.forEachRemaining(values::add);
        return values;
    }

    private static void assertExhausted(Iterator<?> iterator) {
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
    }

    @Test
    public void capacityGrowsByHalfOrToAPowerOfTwoAndClamps() {
        assertEquals(16, CapacityUtil.newCapacity(10, 11));
        assertEquals(128, CapacityUtil.newCapacity(10, 100));
        assertEquals(10, CapacityUtil.newCapacity(10, 5));
        assertEquals(Integer.MAX_VALUE, CapacityUtil.newCapacity(1_500_000_000, 1_500_000_001));
        assertEquals(0, CapacityUtil.newCapacity(10, -1));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("cannot store more than MAX_VALUE elements")));
    }

    @Test
    public void boundedMapKeepsTheFourMostRecentlyUsed() {
        BoundedLinkedMap map = new BoundedLinkedMap(8, 0.75f, true);
        for (int i = 1; i <= 4; i++) {
            map.put(i, i);
        }
        map.get(1);
        map.put(5, 5);
        assertEquals(List.of(3, 4, 1, 5), new ArrayList<>(map.keySet()));
    }

    @Test
    public void iteratorsWalkTheirValuesOnce() {
        FlatMapIterator flat = new FlatMapIterator(ImmutableListMultimap.of("a", 1, "a", 2, "b", 3));
        List<Object> entries = drain(flat);
        assertEquals(List.of(Map.entry("a", 1), Map.entry("a", 2), Map.entry("b", 3)), entries);
        assertExhausted(flat);

        SingletonIterator single = new SingletonIterator(null);
        assertEquals(java.util.Collections.singletonList(null), drain(single));
        assertExhausted(single);

        assertEquals(List.of(1, 2, 3), drain(new IntRangeIterator(1, 3, 1)));
        assertEquals(List.of(3, 1, -1), drain(new IntRangeIterator(3, -1, -2)));
        IntRangeIterator empty = new IntRangeIterator(3, 1, 1);
        assertExhausted(empty);
        assertThrows(UnsupportedOperationException.class, empty::remove);
    }

    @Test
    public void indexedJsonComparesBothFields() throws Exception {
        JSONObject json = new JSONObject().put("k", 1);
        IndexedJson value = new IndexedJson(2, json);
        assertEquals(value, new IndexedJson(2, json));
        assertEquals(value.hashCode(), new IndexedJson(2, json).hashCode());
        assertNotEquals(value, new IndexedJson(3, json));
        assertNotEquals(value, new IndexedJson(2, new JSONObject()));
        assertEquals("IndexedJson[index=2, json={\"k\":1}]", value.toString());
    }

    @Test
    public void callbackHandlerNeedsSettingsAndRefusesStreams() throws Exception {
        CallbackHandler.DEFAULT.handleEvent(null, new Settings());
        assertThrows(NullPointerException.class, () -> CallbackHandler.DEFAULT.handleEvent(null, null));
        try (ServerSocket server = new ServerSocket(0);
                Socket client = new Socket("127.0.0.1", server.getLocalPort());
                Socket peer = server.accept()) {
            Http2Connection connection = new Http2Connection.Builder(true, TaskRunner.INSTANCE).socket(client).build();
            Http2Stream stream = new Http2Stream(3, connection, false, false, null);
            CallbackHandler.DEFAULT.dispatch(stream);
            assertEquals(ErrorCode.REFUSED_STREAM, stream.getErrorCode$okhttp());
            connection.close();
        }
    }
}
