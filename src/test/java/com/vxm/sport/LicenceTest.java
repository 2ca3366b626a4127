/*
 * Drives MainActivity's licence flow against a local MockWebServer whose dispatcher answers each
 * path from a per-test table while counting activation requests and status polls. Each test fills
 * the table, launches the activity with the server's base URL, then waits on the latest dialog,
 * the status text or stored values. Paths with no entry get a 403 refusal, so any check not given
 * an answer is refused.
 */
package com.vxm.sport;

import static com.vxm.sport.TestSupport.advance;
import static com.vxm.sport.TestSupport.json;
import static com.vxm.sport.TestSupport.launch;
import static com.vxm.sport.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ActivityActionTask;
import unnamed.DialogClickListener;
import unnamed.SecureStore;

/** The licence check and activation jobs, with MockWebServer as the licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final MockWebServer server = new MockWebServer();
    /** Answers by path; "/api/request-status" answers are taken in turn, the last one repeated. */
    private final Map<String, MockResponse[]> answers = new ConcurrentHashMap<>();
    /**
     * Both counters are atomic because the dispatcher runs on the server's threads while the test
     * thread reads them.
     */
    private final AtomicInteger statusPolls = new AtomicInteger();
    private final AtomicInteger activationRequests = new AtomicInteger();
    private final long now = System.currentTimeMillis();

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/api/request-activation")) {
                    activationRequests.incrementAndGet();
                }
                // Other paths use index 0, so their arrays always give their first answer.
                int poll = path.equals("/api/request-status") ? statusPolls.getAndIncrement() : 0;
                MockResponse[] list = answers.get(path);
                if (list == null) {
                    return json(403, "{\"ok\":false,\"error\":\"Thiết bị chưa được cấp quyền.\"}");
                }
                // Example: with two status answers, polls 0 and 1 get the first and second, and
                // poll 2 onward keeps getting the second.
                return list[Math.min(poll, list.length - 1)];
            }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private MainActivity launchActivity() {
        return launch(server.url("").toString().replaceAll("/$", ""));
    }

    private void activationPending(long expiresAt) {
        // Only the activation answer is set; the status path keeps the default 403 unless a test
        // adds an entry.
        answers.put("/api/request-activation", new MockResponse[] {json(200,
                "{\"ok\":true,\"requestId\":\"r1\",\"code\":\"ABCD\",\"expiresAt\":" + expiresAt + "}")});
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Returns an empty string rather than null when no dialog exists, so until conditions can
        // call equals and contains without a null check.
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
    }

    @Test
    public void launchRefusesUnsignedAppAndShowsServerRefusal() throws Exception {
        // A stored key and token do not pass the signature check.
        new SecureStore(RuntimeEnvironment.getApplication()).write("key", "k");
        // No path has an entry here, so the activation request gets the default 403 and its error
        // text becomes the dialog message.
        MainActivity activity = launchActivity();
        until(() -> dialog() != null);
        assertEquals("APK hoặc chữ ký ứng dụng không hợp lệ.", activity.statusText.getText().toString());
        assertEquals("Không thể kích hoạt", shadowOf(dialog()).getTitle().toString());
        assertEquals("Thiết bị chưa được cấp quyền.", message());
        assertEquals("Thử lại", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Thoát", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/request-activation", request.getPath());
        // Matches by substring, so other fields in the JSON body and their order do not matter.
        assertTrue(request.getBody().readUtf8().contains("\"package\":\"com.vxm.sport\""));

        // The check shows its status until its outcome reaches the UI thread.
        new ActivityActionTask(activity, 3).run();
        assertEquals("Đang kiểm tra quyền sử dụng…", activity.statusText.getText().toString());
        until(() -> activity.statusText.getText().toString().startsWith("APK"));
    }

    @Test
    public void pendingActivationPollsUntilAnAnswerWithABadSignature() throws Exception {
        // The activation answer expires in ten minutes; the first status poll answers 202 with a
        // later expiry of fifteen minutes, and the second returns a token whose signature cannot
        // verify.
        activationPending(now + 600_000);
        answers.put("/api/request-status", new MockResponse[] {
                json(202, "{\"expiresAt\":" + (now + 900_000) + "}"),
                json(200, "{\"ok\":true,\"token\":\"e30.c2ln\",\"key\":\"k\"}")});
        MainActivity activity = launchActivity();
        until(() -> message().contains("ABCD"));
        assertEquals("Chờ phê duyệt", shadowOf(dialog()).getTitle().toString());
        until(() -> statusPolls.get() == 1);
        // The 202 answer's expiresAt replaces the stored pending expiry, which is stored as the
        // decimal text of the millisecond value.
        until(() -> activity.authManager.storage.read("pending_expires").equals(String.valueOf(now + 900_000)));
        until(() -> message().equals("Chữ ký quyền sử dụng không hợp lệ."));
        // A token that fails verification is not stored, so the token entry still reads empty.
        assertEquals("", activity.authManager.storage.read("token"));
        // The second recorded request, the first status poll, carries the requestId from the
        // activation answer.
        assertTrue(server.takeRequest().getPath().startsWith("/api/request-activation"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"requestId\":\"r1\""));
    }

    @Test
    public void refusedRequestClearsThePendingOneAndShowsTheServerError() throws Exception {
        activationPending(now + 600_000);
        answers.put("/api/request-status", new MockResponse[] {json(403, "{\"ok\":false,\"error\":\"Đã bị từ chối.\"}")});
        MainActivity activity = launchActivity();
        until(() -> message().equals("Đã bị từ chối."));
        assertEquals("", activity.authManager.storage.read("pending_id"));
        assertEquals("Không thể kích hoạt", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void lostNetworkKeepsAStoredRequestOrFails() throws Exception {
        // Every status poll has its connection dropped after the request, so polling always fails
        // at the network level.
        answers.put("/api/request-status", new MockResponse[] {new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)});
        // A request already past its expiry is no stored request.
        activationPending(now - 1);
        launchActivity();
        until(() -> message().equals("Mất kết nối khi chờ phê duyệt."));

        // With an unexpired request stored, the same network loss keeps waiting and shows the code
        // together with the waiting note instead of failing.
        activationPending(now + 600_000);
        launchActivity();
        until(() -> message().contains("Đang chờ mạng để tiếp tục xác nhận…"));
        assertTrue(message().contains("ABCD"));
    }

    @Test
    public void dialogButtonsExitCloseRetryOrFinish() throws Exception {
        activationPending(now + 600_000);
        // Status polls keep answering 202, so the request stays pending and polling would go on
        // unless something stops it.
        answers.put("/api/request-status", new MockResponse[] {json(202, "{\"expiresAt\":" + (now + 600_000) + "}")});
        MainActivity waiting = launchActivity();
        until(() -> statusPolls.get() == 1);
        new DialogClickListener(waiting, 1).onClick(dialog(), 0);
        assertFalse(waiting.dialogsActive);
        assertTrue(waiting.isFinishing());
        // Polling stops once dialogs are no longer active.
        advance(150);
        assertEquals(1, statusPolls.get());

        // A new start resumes the stored request; retry asks for a new one all the same.
        MainActivity retrying = launchActivity();
        // The stored request is resumed by polling alone, so the activation count is still one.
        until(() -> statusPolls.get() == 2);
        assertEquals(1, activationRequests.get());
        new DialogClickListener(retrying, 2).onClick(dialog(), 0);
        // Action 2 sends a fresh activation request while the activity keeps running.
        until(() -> activationRequests.get() == 2);
        assertFalse(retrying.isFinishing());

        // Actions 0 and 7 are each tried on a fresh launch, and both finish the activity.
        for (int action : new int[] {0, 7}) {
            MainActivity other = launchActivity();
            new DialogClickListener(other, action).onClick(dialog(), 0);
            assertTrue(other.isFinishing());
        }
    }
}
