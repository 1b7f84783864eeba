/*
 * Chooses a preferred audio output for playback objects and reports a JSON summary of the wanted
 * and the actually routed device. refresh scores every output through acceptsPair and priority,
 * stores the winner in target, and pushes it to each playing Binding only when the device id
 * changes. Each Binding wraps one AudioRouting object. Its started and paused methods hop to the
 * main looper, add or drop a routing listener, and keep the active list. publish compares the
 * snapshot text with the last one sent, so the callback fires only on a change.
 */
package com.galvavia.post.shell;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 为播放对象选择首选输出设备，并发布目标与实际路由状态。
 *
 * <p>只在目标设备身份变化时才向播放对象重新下发首选设备。
 */
final class LiveAudioRoutes implements AutoCloseable {
  private static final Pattern USB_CARD =
      Pattern.compile("(?:^|[;,\\s])card=([0-9]+)(?:$|[;,\\s])");

  private final AudioManager manager;
  private final Consumer<JSONObject> changed;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Binding> active = new ArrayList<>();
  /**
   * When this is null, apply passes null to setPreferredDevice, which clears any preference and
   * leaves routing to the platform.
   */
  private volatile AudioDeviceInfo target;
  /**
   * True when the winner scored 2 or more, meaning a wired or USB output with a matching input.
   */
  private boolean externalAvailable;
  private boolean closed;
  private String published = "";

  private final AudioDeviceCallback devices =
      new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
          refresh();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
          refresh();
        }
      };

  final class Binding implements AutoCloseable {
    private final AudioRouting output;
    private final AudioRouting.OnRoutingChangedListener listener =
        routing -> publish();
    /**
     * Republishes 250 ms after start, so a route that settles without a listener callback is still
     * reported.
     */
    private final Runnable verify = LiveAudioRoutes.this::publish;
    private volatile boolean released;
    private boolean playing;

    Binding(AudioRouting output) {
      this.output = output;
    }

    void apply() {
      if (!released) {
        try {
          output.setPreferredDevice(target);
        } catch (IllegalStateException ignored) {
        }
      }
    }

    void started() {
      // Posting back to the main looper runs started and paused in order with each other and with
      // the device callbacks.
      if (Looper.myLooper() != main.getLooper()) {
        main.post(this::started);
        return;
      }
      // The playing flag prevents a second registration. A closed or released binding never
      // rejoins active.
      if (closed || released || playing) return;
      playing = true;
      active.add(this);
      output.addOnRoutingChangedListener(listener, main);
      apply();
      publish();
      main.postDelayed(verify, 250);
    }

    void paused() {
      if (Looper.myLooper() != main.getLooper()) {
        main.post(this::paused);
        return;
      }
      if (!playing) return;
      playing = false;
      main.removeCallbacks(verify);
      if (!released) output.removeOnRoutingChangedListener(listener);
      active.remove(this);
      publish();
    }

    /** 在主线程上先于释放标记暂停，以便移除路由监听。 */
    @Override
    public void close() {
      if (Looper.myLooper() == main.getLooper()) paused();
      released = true;
      // Off the main thread, released is set before the posted paused runs, so that run skips
      // removing the listener. On the main thread, this second call returns at once because
      // playing is already false.
      paused();
    }
  }

  LiveAudioRoutes(Context context, Consumer<JSONObject> changed) {
    manager = context.getSystemService(AudioManager.class);
    this.changed = changed;
    if (manager != null) {
      manager.registerAudioDeviceCallback(devices, main);
    }
    refresh();
  }

  /** 同族的输出与输入在两端地址都已知且不同时，只有 USB 声卡号相同才算一对。 */
  static boolean acceptsPair(int output, String outputAddress, int input, String inputAddress) {
    // Example: a USB output at "card=1;device=0" and a USB input at "card=1;device=1" share card 1
    // and pair, while "card=2" would not.
    int family = family(output);
    if (family == 0 || family != family(input)) return false;
    // A wired headset always pairs with a wired input, whatever the addresses are.
    if (family == 1) return true;
    if (outputAddress.isEmpty() || inputAddress.isEmpty()) return true;
    if (outputAddress.equals(inputAddress)) return true;
    Matcher left = USB_CARD.matcher(outputAddress);
    Matcher right = USB_CARD.matcher(inputAddress);
    return left.find() && right.find() && left.group(1).equals(right.group(1));
  }

  /** 带配对输入的 USB 设备最优先，其次有线耳机；无配对输入时只接受内建扬声器。 */
  static int priority(int type, boolean pairedInput) {
    // Scores are 3 for a paired USB output, 2 for a paired wired headset, 1 for the built-in
    // speaker and 0 otherwise. refresh never picks a device that scores 0.
    if (pairedInput) return family(type) == 2 ? 3 : 2;
    return type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? 1 : 0;
  }

  void refresh() {
    if (closed) return;
    AudioDeviceInfo next = null;
    int best = 0;
    if (manager != null) {
      AudioDeviceInfo[] inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
      for (AudioDeviceInfo output : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        boolean paired = false;
        for (AudioDeviceInfo input : inputs) {
          if (acceptsPair(
              output.getType(), output.getAddress(), input.getType(), input.getAddress())) {
            paired = true;
            break;
          }
        }
        int score = priority(output.getType(), paired);
        // On a tie the current target is kept, so equal devices do not make the route flip.
        // Otherwise the first highest score in list order wins.
        if (score > best
            || (score > 0 && score == best && target != null && output.getId() == target.getId())) {
          best = score;
          next = output;
        }
      }
    }
    // Ids are compared, with 0 standing for none, so a new info object for the same device does
    // not re-send the preference.
    int current = target == null ? 0 : target.getId();
    target = next;
    externalAvailable = best >= 2;
    if (current != (target == null ? 0 : target.getId())) {
      for (Binding binding : active) binding.apply();
    }
    publish();
  }

  JSONObject snapshot() {
    String actual = "";
    if (!active.isEmpty()) {
      // Only the most recently started binding decides the reported actual route.
      Binding binding = active.get(active.size() - 1);
      AudioDeviceInfo device = binding.playing ? binding.output.getRoutedDevice() : null;
      if (device != null) {
        // actual is external or speaker when the routed device is the target, other when it
        // differs, and empty when nothing is playing or routed.
        actual =
            target != null && device.getId() == target.getId()
                ? externalAvailable ? "external" : "speaker"
                : "other";
      }
    }
    try {
      return new JSONObject()
          .put("target", externalAvailable ? "external" : target == null ? "system" : "speaker")
          .put("actual", actual);
    } catch (JSONException error) {
      // put with constant keys and string values does not throw here, so the checked exception
      // becomes an AssertionError.
      throw new AssertionError(error);
    }
  }

  /** 仅在状态变化时发布。 */
  void publish() {
    if (closed) return;
    JSONObject snapshot = snapshot();
    String text = snapshot.toString();
    if (!text.equals(published)) {
      published = text;
      changed.accept(snapshot);
    }
  }

  Binding bind(AudioRouting output) {
    return new Binding(output);
  }

  @Override
  public void close() {
    if (closed) return;
    closed = true;
    if (manager != null) manager.unregisterAudioDeviceCallback(devices);
    // The loop runs over a copy because closing a binding on the main thread removes it from
    // active.
    for (Binding binding : new ArrayList<>(active)) binding.close();
  }

  private static int family(int type) {
    switch (type) {
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        return 1;
      case AudioDeviceInfo.TYPE_USB_HEADSET:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
        return 2;
      default:
        return 0;
    }
  }
}
