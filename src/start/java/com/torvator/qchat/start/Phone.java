/*
 * main runs the class through JUnit, and run then launches ScreenHome and loops over console
 * commands. Activities live in a list of controllers whose last entry is the foreground screen.
 * host turns the app's recorded service and activity starts into created components and tears down
 * finishing activities. settle alternates real sleeps with main-looper time, so background threads
 * and delayed posts both progress. After every command, print renders the screen, dialog, popup,
 * notifications and newest toast, while copyData moves a named phone's data in before the session
 * and out after it.
 */
package com.torvator.qchat.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvator.qchat.Screen.ScreenHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: one phone running the app in Robolectric. It does the host's part (creates the
 * services and activities the app starts, runs the main looper, keeps the network state), prints
 * the foreground screen as text after each step and reads the user's input from standard input.
 * Not a test: JUnit only hands it Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	static final String HELP = "commands: type <id> <text> | tap <id> | row <n> | hold <n> | dialog positive|negative|neutral"
			+ " | notif <n> | back | network off|on | wait [seconds] | help | quit";

	/**
	 * Exits 0 only if run finished without throwing; any failure trace is printed first.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private Application app;
	/**
	 * Back stack of launched activities; the last entry is the one shown.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Created services by class name, so each service class is built at most once.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * The network at start, kept so "network on" can restore it after "network off" cleared it.
	 */
	private NetworkInfo network;
	/**
	 * How many toasts were already printed, so each print reports a toast only once.
	 */
	private int toastsShown = 0;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// An empty name runs on fresh data and saves nothing; a name such as "a" loads and saves
		// target/phones/a.
		String name = System.getProperty("qchat.phone", "");
		File kept = new File("target/phones", name);
		if (name.length() > 0) {
			copyData(kept, app.getDataDir());
		}
		// Read before any command can switch the network off.
		network = connectivity().getActiveNetworkInfo();
		// Sticky, so receivers registered later still receive the current network state.
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		startActivity(new Intent(app, ScreenHome.class).setAction(Intent.ACTION_MAIN));
		// Lets start-up work, and anything it starts, run before the first screen is printed.
		settle(1000);
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		System.out.println(HELP);
		System.out.print("> ");
		System.out.flush();
		// Reads until quit or end of input; blank lines only repeat the prompt.
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.equals("quit")) {
				break;
			}
			if (line.length() > 0) {
				try {
					execute(line);
				} catch (Exception e) {
					// A failing command is reported and the session continues.
					System.out.println("! " + e);
				}
				settle(300);
				print();
			}
			System.out.print("> ");
			System.out.flush();
		}
		if (name.length() > 0) {
			// Reached on quit or end of input, so the named phone keeps the session's data.
			copyData(app.getDataDir(), kept);
		}
	}

	/** Copies the app's data (shared preferences and databases) in place of what the target held. */
	private static void copyData(File from, File to) throws IOException {
		// Only these two folders travel; everything else in the data directory stays behind.
		for (String dir : new String[] { "shared_prefs", "databases" }) {
			File source = new File(from, dir);
			File target = new File(to, dir);
			target.mkdirs();
			// Emptied first so files gone from the source do not linger, and so Files.copy, which
			// refuses an existing target, cannot fail on a name.
			for (File old : target.listFiles()) {
				old.delete();
			}
			// A missing source folder leaves the target empty.
			for (File file : source.exists() ? source.listFiles() : new File[0]) {
				Files.copy(file.toPath(), new File(target, file.getName()).toPath());
			}
		}
	}

	private void execute(String line) throws Exception {
		// The limit of 3 keeps spaces in typed text: "type msg hello there" gives the text "hello
		// there".
		String[] words = line.split("\\s+", 3);
		String command = words[0];
		String arg = words.length > 1 ? words[1] : "";
		if (command.equals("type")) {
			TextView field = (TextView) view(arg);
			// Without text, the field is cleared.
			field.setText(words.length > 2 ? words[2] : "");
			if (field instanceof EditText) {
				((EditText) field).setSelection(field.length());
			}
		} else if (command.equals("tap")) {
			view(arg).performClick();
		} else if (command.equals("row") || command.equals("hold")) {
			AbsListView list = list();
			int position = Integer.parseInt(arg);
			// Builds the row view from the adapter with no recycled view, so the position need not
			// be on screen.
			View row = list.getAdapter().getView(position, null, list);
			long id = list.getAdapter().getItemId(position);
			if (command.equals("row")) {
				list.performItemClick(row, position, id);
			} else {
				// Calls the long-click listener directly; with none set this throws and the
				// command is reported as failed.
				list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
			}
		} else if (command.equals("dialog")) {
			// Any word other than positive or negative presses the neutral button.
			int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		} else if (command.equals("notif")) {
			// Numbers start at 1: "notif 1" opens the first active notification as print listed
			// it.
			StatusBarNotification sbn = notifications().getActiveNotifications()[Integer.parseInt(arg) - 1];
			sbn.getNotification().contentIntent.send();
			if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				// Auto-cancel notifications are removed after opening, as the status bar would do.
				notifications().cancel(sbn.getId());
			}
		} else if (command.equals("back")) {
			// The finishing activity is removed later by host during settle.
			top().get().onBackPressed();
		} else if (command.equals("network")) {
			// "off" leaves no active network; "on" puts back the one saved at start, and the
			// broadcast then lets the app's receivers react.
			shadowOf(connectivity()).setActiveNetworkInfo(arg.equals("off") ? null : network);
			app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		} else if (command.equals("wait")) {
			// With no argument it waits 3 seconds; "wait 0.5" waits 500 ms.
			settle((long) (1000 * (arg.length() > 0 ? Double.parseDouble(arg) : 3)));
		} else {
			System.out.println(HELP);
		}
	}

	/** Lets time pass: background threads run, the main looper and its clock follow. */
	private void settle(long millis) throws Exception {
		// The bound is inclusive, so settle(300) runs 4 steps: 400 ms of sleep and 400 ms of
		// looper time. The sleep gives background threads real time, while idleFor moves the
		// looper clock so delayed posts fire.
		for (long waited = 0; waited <= millis; waited += 100) {
			host();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// A last pass picks up anything the final step started or finished.
		host();
	}

	/** The host's part: creates what the app started and ends what it finished. */
	private void host() throws Exception {
		// Repeats until a pass changes nothing, since a created service or activity may start more
		// of either.
		for (boolean changed = true; changed;) {
			changed = false;
			// Runs pending main-thread work first so its starts are recorded before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				// A repeated start of a live service is consumed without a second onStartCommand.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
							.create().startCommand(0, 1).get());
				}
				changed = true;
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				// An intent without a component, such as AppRater's store link, is only printed.
				if (intent.getComponent() == null) {
					System.out.println("[host] opens " + intent.getAction() + " " + intent.getData());
				} else {
					startActivity(intent);
				}
				changed = true;
			}
			// Walks from the top down so that removing by index skips no entry; the new top
			// resumes only when the old top was removed.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					controller.pause().stop().destroy();
					if (wasTop && !stack.isEmpty()) {
						top().resume();
					}
					changed = true;
				}
			}
		}
	}

	private void startActivity(Intent intent) throws Exception {
		if (!stack.isEmpty()) {
			// The covered activity is only paused, not stopped.
			top().pause();
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume and makes the window visible.
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The view with that id, else the one with that text or description (also in a popup). */
	private View view(String idName) {
		Activity activity = top().get();
		// getIdentifier gives 0 for an unknown id name, which skips straight to the text search.
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		// A showing popup is searched before the screen, so its views win over same-named ones
		// behind it.
		if (view == null && popup() != null) {
			view = findNamed(popup().getContentView(), idName);
		}
		if (view == null) {
			view = findNamed(activity.getWindow().getDecorView(), idName);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on this screen");
		}
		return view;
	}

	private static View findNamed(View view, String name) {
		// Only shown views match, so text in a hidden part of the layout is never chosen.
		if (view.isShown() && (name.equals(String.valueOf(view.getContentDescription()))
				|| view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		// List contents are skipped; rows are reached with row and hold instead.
		if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findNamed(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The emoji grid while the popup shows, else the screen's list. */
	private AbsListView list() {
		PopupWindow popup = popup();
		// While a popup shows, only the popup is searched, even if the screen has a list.
		View root = popup != null ? popup.getContentView() : top().get().getWindow().getDecorView();
		AbsListView list = findList(root);
		if (list == null) {
			throw new IllegalArgumentException("no list on this screen");
		}
		return list;
	}

	private static AbsListView findList(View view) {
		// Depth-first, so the first shown list in layout order wins.
		if (view instanceof AbsListView && view.isShown()) {
			return (AbsListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AbsListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private PopupWindow popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Only the newest popup is checked, and only while it still shows.
		return popup != null && popup.isShowing() ? popup : null;
	}

	/* PRINTING */

	private void print() {
		StringBuilder out = new StringBuilder();
		if (stack.isEmpty()) {
			// Printed when back or finish has emptied the stack.
			out.append("== the app has closed ==\n");
		} else {
			Activity activity = top().get();
			out.append("== ").append(activity.getClass().getSimpleName()).append(" ==\n");
			printViews(activity.getWindow().getDecorView(), out);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("[dialog] ").append(shadowOf(dialog).getMessage()).append("  buttons:");
			String[] names = { "positive", "negative", "neutral" };
			int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
			for (int i = 0; i < buttons.length; i++) {
				// Only buttons that exist and are shown are listed.
				if (dialog.getButton(buttons[i]) != null && dialog.getButton(buttons[i]).isShown()) {
					out.append(" ").append(names[i]).append("=\"").append(dialog.getButton(buttons[i]).getText())
							.append("\"");
				}
			}
			out.append("\n");
		}
		PopupWindow popup = popup();
		if (popup != null) {
			out.append("[popup]\n");
			printViews(popup.getContentView(), out);
		}
		for (StatusBarNotification sbn : notifications().getActiveNotifications()) {
			Notification n = sbn.getNotification();
			// Each active notification prints as title: text, and its place in this list is the
			// number notif takes.
			out.append("[notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\n");
		}
		List<?> toasts = shadowOf(app).getShownToasts();
		// Only the newest toast is printed, so of two toasts shown between prints, the first never
		// appears.
		if (toasts.size() > toastsShown) {
			toastsShown = toasts.size();
			out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		System.out.print(out);
	}

	private void printViews(View view, StringBuilder out) {
		// A hidden view hides its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// && binds before ||, so a view counts when it has an id other than the content frame, or
		// when it is clickable.
		boolean named = view.getId() != View.NO_ID && view.getId() != android.R.id.content || view.isClickable();
		// Containers are not printed themselves, only their leaves; lists always are, followed by
		// their rows.
		if (named && !(view instanceof ViewGroup) || view instanceof AbsListView) {
			out.append("  ").append(idName(view)).append(": ").append(describe(view)).append("\n");
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				// Each row is built fresh from the adapter, so every item prints, not only those
				// on screen.
				rowText(adapter.getView(i, null, list), row);
				out.append("    row ").append(i).append(":").append(row).append("\n");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static String idName(View view) {
		try {
			// Throws for a view without an id or with an id no resource names, hence the
			// fallbacks.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return view.getContentDescription() != null ? view.getContentDescription().toString()
					: view.getClass().getSimpleName();
		}
	}

	/** The name of the drawable resource an image view shows. */
	private static String image(ImageView view) {
		try {
			// A missing drawable, or one not made from a resource, ends in an exception and an
			// empty name.
			return "[" + view.getResources().getResourceEntryName(
					shadowOf(view.getDrawable()).getCreatedFromResId()) + "]";
		} catch (Exception e) {
			return "";
		}
	}

	private static String describe(View view) {
		String state = view.isEnabled() ? "" : " (disabled)";
		// Order matters: check boxes and edit fields are TextViews too, so they are tested before
		// TextView.
		if (view instanceof CompoundButton) {
			return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText() + state;
		}
		if (view instanceof EditText) {
			return "[" + ((EditText) view).getText() + "]" + state;
		}
		if (view instanceof TextView) {
			return "\"" + ((TextView) view).getText() + "\"" + state;
		}
		if (view instanceof AbsListView) {
			return "list";
		}
		if (view instanceof ImageView) {
			return view.getClass().getSimpleName() + " " + image((ImageView) view) + state;
		}
		return view.getClass().getSimpleName() + state;
	}

	/** A row's texts; bold ones in *stars*. */
	private static void rowText(View view, StringBuilder row) {
		// Checks visibility rather than isShown because a row made by getView is not attached to a
		// window.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out of the row.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView tv = (TextView) view;
			// A row text counts as bold when its typeface's family name, read through
			// Robolectric's shadow, contains "bold".
			String font = tv.getTypeface() == null ? null
					: ((ShadowTypeface) Shadow.extract(tv.getTypeface())).getFontDescription().getFamilyName();
			boolean bold = font != null && font.contains("bold");
			row.append(bold ? " *" : " ").append(tv.getText()).append(bold ? "*" : "").append(" |");
		} else if (view instanceof ImageView && image((ImageView) view).length() > 0) {
			row.append(" ").append(image((ImageView) view)).append(" |");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rowText(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
