/*
 * Reacts to playback events on the activity's player: it shows the video size in the signal bar,
 * toggles the loading overlay by playback state, and works through a recovery ladder on errors. If
 * the player has fallen behind the live window, it first seeks to the default position. Otherwise
 * it moves to untried fallback streams in streamList, then to up to two stream refreshes submitted
 * to ioExecutor. As a last step it reports a named error through handleLoadError. All counters and
 * flags used for recovery are fields on the activity.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import android.os.SystemClock;

import com.vxm.sport.MainActivity;

import java.io.File;
import java.util.HashSet;

public final class PlayerEventListener implements Player.Listener {
   public final MainActivity activity;

   @Override
   public void onVideoSizeChanged(VideoSize size) {
      // Zero-width sizes are skipped, so the status keeps its last real dimensions.
      if (size.width > 0) {
         this.activity.signalStatus.setText(size.width + " × " + size.height);
      }
   }

   @Override
   public void onPlaybackStateChanged(int state) {
      MainActivity activity = this.activity;
      // States 2, 3 and 4 are Player's buffering, ready and ended; idle changes nothing.
      if (state == 2) {
         activity.showLoading("Đang tải dữ liệu…");
      } else if (state == 3) {
         activity.hideLoading();
         activity.refreshPending = false;
         // For recorded playback, controllerShown is set along with showing the controls, keeping
         // the flag in step with the view.
         if (activity.isRecordingPlayback()) {
            activity.controllerShown = true;
            activity.playerView.showController();
         }
      } else if (state == 4) {
         activity.hideLoading();
      }

   }

   @Override
   public void onPlayerError(androidx.media3.common.PlaybackException error) {
      MainActivity activity = this.activity;
      // Hides the loading overlay first; the fallback and refresh paths below show it again with
      // their own messages.
      activity.hideLoading();
      Runnable hide = activity.signalHideTask;
      // 1002 is the behind-live-window code, as the switch below names it; it gets its own retries
      // before stream fallback.
      if (error.errorCode == 1002 && activity.player != null) {
         long now = SystemClock.elapsedRealtime();
         // Errors more than 60 s apart start a fresh budget; because the timestamp updates on
         // every such error, a steady run of them keeps the budget from resetting.
         if (now - activity.lastLiveWindowErrorMs > 60000L) {
            activity.liveWindowRetries = 0;
         }

         activity.lastLiveWindowErrorMs = now;
         // Post-increment allows two in-place retries per budget: counts 0 and 1 pass, and 2 falls
         // through to fallback.
         if (activity.liveWindowRetries++ < 2) {
            activity.signalStatus.setText("Đang bắt lại tín hiệu…");
            activity.signalBar.setVisibility(0);
            // Clears any pending hide first, so the bar stays up for a full 7000 ms from this
            // retry.
            activity.signalBar.removeCallbacks(hide);
            activity.signalBar.postDelayed(hide, 7000L);
            ExoPlayer player = activity.player;
            // Seeking the current item with C.TIME_UNSET targets its default position, then
            // prepare restarts loading after the error.
            player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET);
            activity.player.prepare();
            player = activity.player;
            player.setPlayWhenReady(true);
            return;
         }
      }

      // The failed stream's URL joins seenUrls before the scan, so this scan does not pick it
      // again.
      HashSet tried = activity.seenUrls;
      if (activity.currentStream != null) {
         tried.add(activity.currentStream.url);
      }

      // streamIndex advances for each entry examined, so URLs skipped as already tried are not
      // revisited on later errors; playStream starts the first untried one.
      while(activity.streamIndex + 1 < activity.streamList.size()) {
         MatchStream next = (MatchStream)activity.streamList.get(++activity.streamIndex);
         if (!tried.contains(next.url)) {
            activity.showLoading("Đang thử tín hiệu dự phòng…");
            activity.signalStatus.setText("Đang chuyển luồng dự phòng…");
            activity.signalBar.setVisibility(0);
            activity.playStream(next);
            return;
         }
      }

      Match match = activity.currentMatch;
      // A stream refresh is tried at most twice, and only while refreshPending is false; it is set
      // before the refresh, so a new error before the next ready state skips this branch, and
      // reaching state 3 clears it.
      if (match != null && !activity.refreshPending) {
         int retries = activity.refreshCount;
         if (retries < 2) {
            activity.refreshPending = true;
            activity.refreshCount = retries + 1;
            // For matches flagged fromXoiche or replay, the streamCache entry and the file named
            // by recordingFileName are removed before refreshing; delete failures are ignored.
            if (match.fromXoiche || match.replay) {
               String matchId = match.id;
               activity.streamCache.remove(matchId);

               try {
                  File cacheFile = new File(activity.getFilesDir(), MainActivity.recordingFileName(matchId));
                  cacheFile.delete();
               } catch (Exception e) {
               }
            }

            activity.showLoading("Đang làm mới luồng…");
            MatchStream current = activity.currentStream;
            // The current stream's name, or an empty string when there is no current stream, is
            // passed to the refresh task.
            String tag = current == null ? "" : current.name;
            activity.signalStatus.setText("Đang làm mới luồng…");
            activity.signalBar.setVisibility(0);
            activity.ioExecutor.submit(new StreamRefreshTask(activity, match, tag, 3));
            return;
         }
      }

      // Reached only when no live-window retry, fallback stream or refresh applies; it maps the
      // code to its PlaybackException constant name, so 2004 becomes
      // ERROR_CODE_IO_BAD_HTTP_STATUS.
      int code = error.errorCode;
      String label;
      switch (code) {
         case -110:
            label = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
            break;
         case -109:
            label = "ERROR_CODE_END_OF_PLAYLIST";
            break;
         case -108:
            label = "ERROR_CODE_SETUP_REQUIRED";
            break;
         case -107:
            label = "ERROR_CODE_SKIP_LIMIT_REACHED";
            break;
         case -106:
            label = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
            break;
         case -105:
            label = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
            break;
         case -104:
            label = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
            break;
         case -103:
            label = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
            break;
         case -102:
            label = "ERROR_CODE_AUTHENTICATION_EXPIRED";
            break;
         case -100:
            label = "ERROR_CODE_DISCONNECTED";
            break;
         case -6:
            label = "ERROR_CODE_NOT_SUPPORTED";
            break;
         case -4:
            label = "ERROR_CODE_PERMISSION_DENIED";
            break;
         case -3:
            label = "ERROR_CODE_BAD_VALUE";
            break;
         case -2:
            label = "ERROR_CODE_INVALID_STATE";
            break;
         case 1000:
            label = "ERROR_CODE_UNSPECIFIED";
            break;
         case 1001:
            label = "ERROR_CODE_REMOTE_ERROR";
            break;
         case 1002:
            label = "ERROR_CODE_BEHIND_LIVE_WINDOW";
            break;
         case 1003:
            label = "ERROR_CODE_TIMEOUT";
            break;
         case 1004:
            label = "ERROR_CODE_FAILED_RUNTIME_CHECK";
            break;
         case 2000:
            label = "ERROR_CODE_IO_UNSPECIFIED";
            break;
         case 2001:
            label = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            break;
         case 2002:
            label = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            break;
         case 2003:
            label = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            break;
         case 2004:
            label = "ERROR_CODE_IO_BAD_HTTP_STATUS";
            break;
         case 2005:
            label = "ERROR_CODE_IO_FILE_NOT_FOUND";
            break;
         case 2006:
            label = "ERROR_CODE_IO_NO_PERMISSION";
            break;
         case 2007:
            label = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            break;
         case 2008:
            label = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            break;
         case 3001:
            label = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            break;
         case 3002:
            label = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            break;
         case 3003:
            label = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            break;
         case 3004:
            label = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            break;
         case 4001:
            label = "ERROR_CODE_DECODER_INIT_FAILED";
            break;
         case 4002:
            label = "ERROR_CODE_DECODER_QUERY_FAILED";
            break;
         case 4003:
            label = "ERROR_CODE_DECODING_FAILED";
            break;
         case 4004:
            label = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            break;
         case 4005:
            label = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            break;
         case 4006:
            label = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
            break;
         case 5001:
            label = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            break;
         case 5002:
            label = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            break;
         case 5003:
            label = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            break;
         case 5004:
            label = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            break;
         case 6000:
            label = "ERROR_CODE_DRM_UNSPECIFIED";
            break;
         case 6001:
            label = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            break;
         case 6002:
            label = "ERROR_CODE_DRM_PROVISIONING_FAILED";
            break;
         case 6003:
            label = "ERROR_CODE_DRM_CONTENT_ERROR";
            break;
         case 6004:
            label = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            break;
         case 6005:
            label = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            break;
         case 6006:
            label = "ERROR_CODE_DRM_SYSTEM_ERROR";
            break;
         case 6007:
            label = "ERROR_CODE_DRM_DEVICE_REVOKED";
            break;
         case 6008:
            label = "ERROR_CODE_DRM_LICENSE_EXPIRED";
            break;
         case 7000:
            label = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            break;
         case 7001:
            label = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            break;
         default:
            // Unlisted codes of 1000000 and above are labelled as custom, and all others as
            // invalid.
            label = code >= 1000000 ? "custom error code" : "invalid error code";
            break;
      }

      // The label is the only detail the activity receives; the PlaybackException itself is not
      // passed on.
      activity.handleLoadError(new Exception(label));
   }

   public PlayerEventListener(MainActivity activity) {
      this.activity = activity;
   }
}
