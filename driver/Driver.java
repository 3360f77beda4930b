// The start's driver: launches the app under Robolectric from MainActivity (DoorBellApplication
// comes from the manifest) and stands in for the phone's screen, fingers, Wi-Fi, camera and push
// delivery. It reads one command a line from standard input and prints the screen after each.
// Commands: see HELP below, or type "help".
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.fenlarex.smartdoorbell2.AppTest;
import com.fenlarex.smartdoorbell2.MainActivity;
import com.fenlarex.smartdoorbell2.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as a single Robolectric JUnit test so the Android classes work on a plain JVM, with native
 * graphics so screenshots hold real pixels. The whole interactive session happens inside run(),
 * and main only launches that test and turns its result into the exit code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Driver {

    /**
     * Printed for "help" and after any unknown command; each ID here is a resource entry name such
     * as the one used with find, not a number.
     */
    static final String HELP = "commands:\n"
            + "  show                      print the screen again\n"
            + "  tap ID [ROW]              tap a view by its id (a list's row by number)\n"
            + "  type ID TEXT              type TEXT into a field (empty TEXT clears it)\n"
            + "  slide ID VALUE            move a seek bar to VALUE and let go\n"
            + "  press TEXT                press the dialog button that reads TEXT\n"
            + "  back                      press the phone's back key\n"
            + "  wait SECONDS              let the app run\n"
            + "  screenshot FILE.png       save the screen as a picture\n"
            + "  wifi SSID BSSID           connect the phone to a Wi-Fi network\n"
            + "  grant                     grant the permission the app asked for last\n"
            + "  camera FILE.png           show the camera a picture\n"
            + "  push MESSAGE              deliver a push message\n"
            + "  restart                   close the app's screen and start it again\n"
            + "  quit";

    /**
     * The activity is replaced on "restart", so every method reads controller.get() afresh instead
     * of keeping an activity of its own.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The number of toasts already reported, so that printScreen reports a toast once; if several
     * appear between two prints, only the latest text is shown.
     */
    private int toastsSeen;
    /**
     * The index into the notification manager's list up to which notifications have been printed;
     * printScreen prints only the ones after it.
     */
    private int notificationsSeen;

    /**
     * Exits with 1 when the test fails, for example when startup or teardown throws, since
     * per-command errors are caught inside run.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Driver.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume; the two seconds that follow
        // let startup work post its results before the first screen is printed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(2000);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        // Reads until end of input or "quit". Blank lines and lines starting with # are skipped
        // but still get a new prompt, so a script file can be piped in with comments.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty() && !line.startsWith("#")) {
                // A failing command prints "! " and the exception and the session goes on; the
                // screen is not printed again for it.
                try {
                    if (execute(line)) {
                        printScreen();
                    }
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
            }
            System.out.print("> ");
            System.out.flush();
        }
        // Takes the last activity down through the whole lifecycle so its destroy callbacks run
        // before the test ends.
        controller.pause().stop().destroy();
    }

    /**
     * Returns whether the screen should be printed. Commands that act on the app leave the switch
     * by break and then wait for the screen to settle; commands that return early skip that wait.
     */
    private boolean execute(String line) throws Exception {
        // The limit of 3 keeps spaces in the last part: "type name John Smith" gives cmd "type",
        // arg "name" and rest "John Smith". An ID can therefore never contain a space.
        String[] w = line.split(" ", 3);
        String cmd = w[0];
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        // Taken once per command; "restart" builds a new activity but does not use this variable
        // afterwards.
        FragmentActivity activity = controller.get();
        switch (cmd) {
            case "show":
                break;
            case "tap": {
                View view = find(arg);
                // A list with a row number gets an item click on a freshly built row view.
                // Position and id are both the row, so "tap list 2" calls performItemClick(view,
                // 2, 2). A list without a row number falls through to a plain click.
                if (view instanceof AdapterView && !rest.isEmpty()) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    int row = Integer.parseInt(rest);
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                } else {
                    view.performClick();
                }
                break;
            }
            case "type":
                ((EditText) find(arg)).setText(rest);
                break;
            case "slide": {
                SeekBar bar = (SeekBar) find(arg);
                // A missing value means 0. The three listener calls copy a finger drag: touch
                // down, a change marked as coming from the user, then release. If the bar has no
                // listener, the resulting NullPointerException is caught and printed by the loop.
                int value = Integer.parseInt(rest.isEmpty() ? "0" : rest);
                shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
                bar.setProgress(value);
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                break;
            }
            case "press":
                // Joins the words again so that labels with spaces work, for example "press Not
                // now".
                press((arg + " " + rest).trim());
                break;
            case "back":
                // A down event followed by an up event, as a real key press sends them.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // Accepts fractions: "wait 0.5" runs the looper for 500 ms. It returns directly,
                // so it does not also wait for the screen to go quiet.
                settle((long) (Double.parseDouble(arg) * 1000));
                return true;
            case "screenshot":
                // Neither this nor "wifi" settles or prints the screen. A later "wait" or "show"
                // is needed to see how the app reacts.
                screenshot(arg);
                System.out.println("saved " + arg);
                return false;
            case "wifi":
                AppTest.connectWifi(arg, rest);
                System.out.println("Wi-Fi: connected to " + arg + " (" + rest + ")");
                return false;
            case "grant": {
                // Only the most recent request is answered. The permissions are granted to the
                // application first, so later permission checks pass. Then the activity's callback
                // gets an all-zero results array, and zero is PackageManager.PERMISSION_GRANTED.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null) {
                    System.out.println("no permission was asked for");
                    return false;
                }
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                System.out.println("granted " + String.join(", ", request.requestedPermissions));
                break;
            }
            case "camera": {
                Bitmap picture;
                // BitmapFactory returns null for a file that is not a readable image. A missing
                // file throws and is printed by the loop.
                try (java.io.InputStream file = new java.io.FileInputStream(arg)) {
                    picture = BitmapFactory.decodeStream(file);
                }
                if (picture == null) {
                    System.out.println("cannot read " + arg);
                    return false;
                }
                ((QRCodeReaderView) find("camera")).onFrame(picture);
                break;
            }
            case "push":
                // Rejoins the words so that the whole message, spaces included, becomes the push
                // text.
                push((arg + " " + rest).trim());
                break;
            case "restart":
                // The dialogs are dismissed while the old activity still exists, so that isShowing
                // turns false and openDialogs, find and describe stop reaching into them once the
                // new screen is up.
                for (Dialog dialog : openDialogs()) {
                    dialog.dismiss(); // its window goes with the screen
                }
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                settle(2000);
                return true;
            case "help":
                System.out.println(HELP);
                return false;
            default:
                System.out.println("unknown command; " + HELP);
                return false;
        }
        // Every command that changed something ends here, so the printed screen shows the app's
        // state after its reactions, not the moment of the tap.
        settleUntilQuiet();
        return true;
    }

    // lets the main looper run for the given time
    private void settle(long millis) throws InterruptedException {
        // Works in real time and not in looper time: it idles the main looper every 20 ms, so
        // background threads get time to finish and post their results. The do-while idles at
        // least once, even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    // lets the app run until the screen has not changed for a while (at most 20 s)
    private void settleUntilQuiet() throws InterruptedException {
        // Stops once the snapshot has stayed the same for 1.5 s, or after 20 s in any case. The
        // snapshot includes the toast count, so a second toast with the same text still counts as
        // a change. Because last starts as "", the first snapshot always counts as a change, so
        // the method takes at least about 1.6 s.
        long end = System.currentTimeMillis() + 20000;
        String last = "";
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            settle(100);
            String now = describe() + ShadowToast.shownToastCount();
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * The shadow keeps every dialog that was ever shown, so only those still showing are kept, in
     * the order they were shown; the last one is therefore the topmost.
     */
    private List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                open.add(dialog);
            }
        }
        return open;
    }

    /**
     * The fragment in the container is the current screen; this returns null when there is none or
     * when it has no view yet.
     */
    private View topFragmentView() {
        Fragment top = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        return top == null ? null : top.getView();
    }

    // the view with that id name: in the open dialogs first (topmost first), then on the screen
    private View find(String idName) {
        // The name is resolved in the app's own package. While any dialog is open, only the
        // topmost dialog is searched and the screen behind it is not. A hidden or disabled view is
        // refused, just as a finger could not use it.
        int id = controller.get().getResources().getIdentifier(idName, "id", "com.fenlarex.smartdoorbell2");
        List<Dialog> dialogs = openDialogs();
        View root = dialogs.isEmpty() ? topFragmentView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        View view = root == null ? null : root.findViewById(id);
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("no view " + idName + (dialogs.isEmpty() ? " on the screen" : " in the open dialog"));
        }
        if (!view.isEnabled()) {
            throw new IllegalArgumentException(idName + " is disabled");
        }
        return view;
    }

    private void press(String text) {
        // Compares texts ignoring case, so "press ok" finds a button reading "OK". Any shown,
        // clickable, enabled TextView in the topmost dialog counts, and the first one in tree
        // order wins.
        List<Dialog> dialogs = openDialogs();
        if (!dialogs.isEmpty()) {
            List<TextView> buttons = new ArrayList<>();
            collect(dialogs.get(dialogs.size() - 1).getWindow().getDecorView(), buttons);
            for (TextView button : buttons) {
                if (button.isClickable() && button.isEnabled() && button.getText().toString().equalsIgnoreCase(text)) {
                    button.performClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    /**
     * Walks the tree depth first, parent before children. Hidden views are left out because
     * isShown also checks every ancestor.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Notifications are taken by position after notificationsSeen, which only works while the
     * manager's list grows and does not shrink.
     */
    private void printScreen() {
        System.out.println(describe());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications.subList(notificationsSeen, notifications.size())) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notificationsSeen = notifications.size();
    }

    /**
     * Lists the current fragment by its class's simple name and then each showing dialog under its
     * own "== dialog" header. settleUntilQuiet also uses this text to detect change.
     */
    private String describe() {
        StringBuilder sb = new StringBuilder();
        Fragment top = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        sb.append("== screen: ").append(top == null ? "(none)" : top.getClass().getSimpleName()).append('\n');
        if (top != null && top.getView() != null) {
            describe(top.getView(), sb, "  ");
        }
        for (Dialog dialog : openDialogs()) {
            sb.append("== dialog").append('\n');
            describe(dialog.getWindow().getDecorView(), sb, "  ");
        }
        return sb.toString();
    }

    /**
     * An invisible or gone view hides its whole subtree. Empty TextViews are left out except
     * EditTexts, which show their hint when empty. The SeekBar test comes before ProgressBar
     * because a SeekBar is also a ProgressBar. Images appear only when they have an id. A list's
     * own children are not walked; every adapter row is built and printed on one line, with parts
     * joined by " | ".
     */
    private void describe(View view, StringBuilder sb, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? name(view.getId()) : null;
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line = '"' + text.getText().toString() + '"';
            if (text.getText().length() == 0 && text.getHint() != null) {
                line = "[hint: " + text.getHint() + "]";
            }
        } else if (view instanceof SeekBar) {
            line = "seek bar " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        } else if (view instanceof ProgressBar) {
            line = "(busy)";
        } else if (view instanceof QRCodeReaderView) {
            line = "(camera)";
        } else if (view instanceof android.widget.ImageView && id != null) {
            line = "image" + (((android.widget.ImageView) view).getDrawable() != null ? " (shown)" : " (empty)");
        }
        if (line != null && !(line.equals("\"\"") && !(view instanceof EditText))) {
            sb.append(indent);
            if (id != null) {
                sb.append(id).append(": ");
            }
            sb.append(line);
            if (!view.isEnabled()) {
                sb.append(" (disabled)");
            }
            if (view instanceof Checkable && !(view instanceof AdapterView)) {
                // An unchecked CompoundButton shows "(off)", while other Checkables, such as a
                // CheckedTextView row, show nothing when unchecked.
                sb.append(((Checkable) view).isChecked() ? " (checked)" : (view instanceof CompoundButton ? " (off)" : ""));
            }
            if (view instanceof EditText && ((EditText) view).getError() != null) {
                sb.append(" (error: ").append(((EditText) view).getError()).append(')');
            }
            sb.append('\n');
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // The id may be null here, which prints "null: list of N".
            sb.append(indent).append(id).append(": list of ").append(list.getAdapter().getCount()).append('\n');
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getAdapter().getView(i, null, list), row, "");
                sb.append(indent).append("  ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), sb, indent);
            }
        }
    }

    /**
     * Ids that are not resource entries, such as ids generated at runtime, make the lookup throw;
     * they get no label.
     */
    private String name(int id) {
        try {
            return controller.get().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Draws the activity's window and then each open dialog centred over it, in the order they
     * were shown. The save and restore undo each dialog's translation. A window that has not been
     * laid out has zero size, and createBitmap rejects that.
     */
    private void screenshot(String file) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : openDialogs()) {
            View dialogView = dialog.getWindow().getDecorView();
            int save = canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // what the phone's push delivery would do: Parse's push intent for the app's receiver, and
    // the raw push broadcast
    private void push(String message) throws Exception {
        // JSONObject escapes the text, so "push Someone is at the door" sends {"alert":"Someone is
        // at the door"}, and quotes in a message are allowed. The first broadcast is addressed to
        // the app's package; the second is not.
        Application app = RuntimeEnvironment.getApplication();
        String data = new org.json.JSONObject().put("alert", message).toString();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
    }
}
