/*
 * Runs the app's Java side under Robolectric from typed console commands in place of Unity's
 * engine, so no C# code answers anything. Calls, proxy callbacks and the user's answers to the
 * system's screens are all played from the console.
 */
package standin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Unity host (the engine cannot run here): it boots Robolectric with the app's
 * manifest and resources, starts the stand-in server, launches the launcher activity and then reads
 * one command a line from standard input, calling into Java the way Unity's AndroidJavaClass,
 * AndroidJavaObject and AndroidJavaProxy do. The commands are listed in the README.
 * It prints a line for each UnitySendMessage (UnityPlayer), proxy call, started activity, toast,
 * dialog, permission request, loaded page and uncaught error.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostConsole {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(UnityHostConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("error: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> boundServices = new HashMap<>();
    private boolean wasBound;
    private final Map<WebView, String> pages = new HashMap<>();
    private Application app;
    private int toasts;
    private int dialogs;
    private final Map<Activity, ShadowActivity.PermissionsRequest> seenRequests = new HashMap<>();
    private ShadowActivity.PermissionsRequest permissionRequest;
    private Activity permissionActivity;
    /** Permissions refused twice: the system asks for them no more (Android 11 and later). */
    private final Set<String> notAsked = new HashSet<>();
    /** The system's account chooser last started, and the activity waiting for its answer. */
    private ShadowActivity.IntentForResult chooser;
    private Activity chooserActivity;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("error: uncaught in " + t.getName() + ": " + e));
        StandInServer.start();
        // StatFs answers 0 free blocks for paths Robolectric has no stats for: give the external storage its real free space
        int free = (int) Math.min(Integer.MAX_VALUE, Environment.getExternalStorageDirectory().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), free, free, free);
        registerServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        launch(launch, -1);
        settle(Duration.ofSeconds(20));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                System.out.println("> " + line);
            }
            List<String> words = split(line);
            String command = words.remove(0);
            if (command.equals("quit")) {
                break;
            }
            try {
                execute(command, words, line);
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
                e.getCause().printStackTrace();
            } catch (Throwable e) {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
            settle(Duration.ofSeconds(20));
        }
        System.out.flush();
    }

    private void execute(String command, List<String> args, String line) throws Exception {
        switch (command) {
            case "call":
                call(args);
                break;
            case "start":
                Intent intent = new Intent().setClassName(app, args.remove(0));
                for (String extra : args) {
                    putExtra(intent, extra);
                }
                if (!launch(intent, -1)) {
                    System.out.println("error: " + intent.getComponent().getClassName() + " is not an activity of the manifest");
                }
                break;
            case "click":
                View view = findView(String.join(" ", args));
                if (view.getParent() instanceof android.widget.AdapterView) {
                    // an item of a list, as a dialog's setItems shows them
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    break;
                }
                while (!view.hasOnClickListeners() && view.getParent() instanceof View && !(view instanceof android.widget.CompoundButton)) {
                    View parent = (View) view.getParent();
                    if (!parent.isClickable()) {
                        break;
                    }
                    view = parent;
                }
                view.performClick();
                break;
            case "type":
                String id = args.remove(0);
                ((TextView) findView(id)).setText(line.substring(line.indexOf(id) + id.length()).trim());
                break;
            case "back":
                back();
                break;
            case "nav":
                navigate(args.get(0));
                break;
            case "allow":
            case "deny":
                answerPermissions(command.equals("allow"));
                break;
            case "pick":
                answerChooser(args.get(0));
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(args.get(0)) * 1000);
                while (System.currentTimeMillis() < end) {
                    step();
                }
                break;
            default:
                System.out.println("error: unknown command " + command + " (call, start, click, type, back, nav, allow, deny, pick, wait, quit)");
        }
    }

    // ---- call: the way Unity's AndroidJavaClass / AndroidJavaObject reach Java

    private void call(List<String> args) throws Exception {
        String target = args.remove(0);
        String name = args.remove(0);
        Object instance = null;
        Class<?> type;
        if (target.equals("activity")) {
            instance = current();
            type = instance.getClass();
        } else if (target.contains("#")) {
            // a static no-argument method's result, or a static field (AndroidJavaClass.GetStatic)
            String[] parts = target.split("#", 2);
            Class<?> owner = Class.forName(parts[0]);
            try {
                instance = owner.getMethod(parts[1]).invoke(null);
            } catch (NoSuchMethodException e) {
                java.lang.reflect.Field field = owner.getDeclaredField(parts[1]);
                field.setAccessible(true);
                instance = field.get(null);
            }
            type = instance.getClass();
        } else {
            type = Class.forName(target);
        }
        List<Method> candidates = new ArrayList<>();
        // JNI reaches methods of any access, as Unity's calls do
        List<Method> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && !Modifier.isPublic(m.getModifiers())) {
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }
        for (Method m : methods) {
            if (m.getName().equals(name) && (instance != null || Modifier.isStatic(m.getModifiers()))) {
                int given = 0;
                for (Class<?> p : m.getParameterTypes()) {
                    given += supplied(p) ? 0 : 1;
                }
                if (given == args.size()) {
                    candidates.add(m);
                }
            }
        }
        Exception last = new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
        // Unity picks the overload from the JNI signature it builds from the types of the C#
        // arguments. Here a method qualifies only by its name and by how many arguments remain
        // once supplied parameters are left out. The first of those whose string arguments convert
        // is the one called.
        for (Method m : candidates) {
            Object[] values;
            try {
                values = convert(m, args);
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : instance, values);
            if (m.getReturnType() != void.class) {
                System.out.println("-> " + render(result));
            }
            return;
        }
        throw last;
    }

    /** Parameters that take no argument: interfaces get a printing proxy, Activity/Context the current activity. */
    private static boolean supplied(Class<?> p) {
        // Unity's caller passes every argument itself, including any proxy or the activity. Here
        // Context and interface parameters are filled in without taking a word from the command. A
        // method taking (Context, String, SomeListener) is therefore called with a single
        // argument.
        return Context.class.isAssignableFrom(p) || (p.isInterface() && !p.isAssignableFrom(ArrayList.class) && p != CharSequence.class);
    }

    private Object[] convert(Method m, List<String> args) {
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> p = types[i];
            if (Context.class.isAssignableFrom(p)) {
                values[i] = current();
            } else if (supplied(p)) {
                values[i] = proxy(p);
            } else {
                values[i] = value(p, args.get(next++));
            }
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> p, String s) {
        if (s.equals("null") && !p.isPrimitive()) return null;
        if (p == String.class || p == CharSequence.class || p == Object.class) return s;
        if (p == int.class || p == Integer.class) return Integer.parseInt(s);
        if (p == long.class || p == Long.class) return Long.parseLong(s);
        if (p == float.class || p == Float.class) return Float.parseFloat(s);
        if (p == double.class || p == Double.class) return Double.parseDouble(s);
        if (p == short.class || p == Short.class) return Short.parseShort(s);
        if (p == boolean.class || p == Boolean.class) {
            if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) throw new IllegalArgumentException("not a boolean: " + s);
            return Boolean.parseBoolean(s);
        }
        if (p.isAssignableFrom(ArrayList.class)) return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
        if (p == String[].class) return s.isEmpty() ? new String[0] : s.split(",");
        if (p == int[].class) return s.isEmpty() ? new int[0] : Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();
        if (p == android.graphics.Bitmap.class) return android.graphics.BitmapFactory.decodeFile(s);
        if (p == Uri.class) return Uri.parse(s);
        if (p == java.net.URL.class) {
            try {
                return new java.net.URL(s);
            } catch (java.net.MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (p.isEnum()) return Enum.valueOf((Class<Enum>) p, s);
        throw new IllegalArgumentException("cannot pass " + s + " as " + p.getName());
    }

    /** Unity's AndroidJavaProxy: every call made on it is printed. */
    private static Object proxy(Class<?> iface) {
        // Unity's AndroidJavaProxy hands each call to the C# method of the same name on the proxy
        // object. Here no code answers the call: it is only printed. It returns false for boolean,
        // zero of the primitive type for numbers and char, and null for any object type, String
        // included.
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString": if (args == null) return "proxy " + iface.getSimpleName(); break;
                case "hashCode": if (args == null) return System.identityHashCode(self); break;
                case "equals": if (args != null && args.length == 1) return self == args[0]; break;
                default: break;
            }
            List<String> shown = new ArrayList<>();
            if (args != null) {
                for (Object a : args) {
                    shown.add(render(a));
                }
            }
            System.out.println("proxy " + iface.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class || r == long.class || r == short.class || r == byte.class || r == float.class || r == double.class || r == char.class) {
                return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : r == double.class ? (Object) 0d : r == short.class ? (Object) (short) 0 : r == byte.class ? (Object) (byte) 0 : (Object) (char) 0;
            }
            return null;
        });
    }

    private static String render(Object o) {
        if (o == null) return "null";
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        if (o.getClass().isArray()) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
                b.append(i == 0 ? "" : ", ").append(java.lang.reflect.Array.get(o, i));
            }
            return b.append(']').toString();
        }
        return String.valueOf(o);
    }

    private static void putExtra(Intent intent, String extra) {
        int eq = extra.indexOf('=');
        String key = extra.substring(0, eq);
        String value = extra.substring(eq + 1);
        int colon = key.indexOf(':');
        String type = colon < 0 ? "string" : key.substring(colon + 1);
        key = colon < 0 ? key : key.substring(0, colon);
        switch (type) {
            case "int": intent.putExtra(key, Integer.parseInt(value)); break;
            case "long": intent.putExtra(key, Long.parseLong(value)); break;
            case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
            default: intent.putExtra(key, value);
        }
    }

    // ---- activities, services, dialogs, permissions

    private Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the manifest activity that the intent resolves to, as the system would; false if none. */
    @SuppressWarnings("unchecked")
    private boolean launch(Intent intent, int requestCode) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return false;
        }
        ActivityInfo ai = info.activityInfo;
        String className = ai.targetActivity != null ? ai.targetActivity : ai.name;
        Class<?> cls = Class.forName(className);
        if (!Activity.class.isAssignableFrom(cls)) {
            return false;
        }
        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(app, className));
        }
        Activity previous = current();
        if (previous != null) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        stack.add(controller);
        requestCodes.put(controller, requestCode);
        controller.setup();
        if (previous != null) {
            stack.get(stack.size() - 2).stop();
        }
        return true;
    }

    /** Finished activities leave the stack; their result goes to the one below, which resumes. */
    private boolean popFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                continue;
            }
            changed = true;
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            System.out.println("finished activity " + a.getClass().getName());
            if (!a.isDestroyed()) {
                if (top) {
                    c.pause();
                }
                c.stop().destroy();
            }
            int requestCode = requestCodes.remove(c);
            if (top && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                ShadowActivity sa = shadowOf(a);
                if (requestCode >= 0) {
                    shadowOf(below.get()).receiveResult(a.getIntent(), sa.getResultCode(), sa.getResultIntent());
                }
                below.restart().resume();
            }
        }
        return changed;
    }

    /**
     * Bound services: the system creates a service when it is bound and destroys it when the last
     * client unbinds; Robolectric needs the binder up front, so each one is created ahead and made
     * anew after its clients have gone.
     */
    private void registerServices() throws Exception {
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo si : pi.services == null ? new ServiceInfo[0] : pi.services) {
            try {
                createBound(si.name);
            } catch (ClassNotFoundException e) {
                System.out.println("error: service " + si.name + " of the manifest is not built");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void createBound(String name) throws Exception {
        ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        ComponentName cn = new ComponentName(app, name);
        IBinder binder = c.get().onBind(new Intent().setComponent(cn));
        if (binder == null) {
            c.destroy();
            return;
        }
        boundServices.put(name, c);
        shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
    }

    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        // a connection bound twice is one binding, which one unbind ends (Robolectric lists it twice)
        Set<ServiceConnection> live = new HashSet<>(shadowOf(app).getBoundServiceConnections());
        live.removeAll(shadowOf(app).getUnboundServiceConnections());
        int bound = live.size();
        if (bound == 0 && wasBound) {
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(boundServices.entrySet())) {
                e.getValue().destroy();
                createBound(e.getKey());
            }
        }
        wasBound = bound > 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent() != null ? i.getComponent().getClassName() : String.valueOf(i);
            System.out.println("started service " + name);
            ServiceController<? extends Service> c = boundServices.get(name);
            if (c == null && i.getComponent() != null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
            }
            if (c != null) {
                // Android gives each start of a service a new, increasing startId. Here every
                // start passes flags 0 and startId 1, so the service sees the same id on each
                // start.
                c.withIntent(i).startCommand(0, 1);
            }
        }
    }

    private View findView(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        for (View root : roots()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) {
                v = findText(root, name);
            }
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view with id or text " + name);
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The windows a user sees, top first: showing dialogs (newest first), then the current activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        Activity a = current();
        if (a != null && a.getWindow() != null) {
            roots.add(a.getWindow().getDecorView());
        }
        return roots;
    }

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void back() {
        Dialog d = topDialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (d != null) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
        } else {
            current().dispatchKeyEvent(down);
            current().dispatchKeyEvent(up);
        }
    }

    @SuppressWarnings("deprecation")
    private void navigate(String url) {
        WebView web = null;
        for (View root : roots()) {
            web = findWebView(root);
            if (web != null) {
                break;
            }
        }
        if (web == null) {
            throw new IllegalStateException("no WebView on screen");
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean handled = false;
        if (client != null) {
            Uri uri = Uri.parse(url);
            // The request always claims a main-frame GET started by a user gesture, with no
            // headers and no redirect, whatever the real navigation would carry.
            WebResourceRequest request = new WebResourceRequest() {
                public Uri getUrl() { return uri; }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            };
            handled = client.shouldOverrideUrlLoading(web, request);
        }
        if (!handled) {
            web.loadUrl(url);
        }
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private void answerPermissions(boolean allow) {
        if (permissionRequest == null) {
            throw new IllegalStateException("no permission request to answer");
        }
        String[] perms = permissionRequest.requestedPermissions;
        int[] results = new int[perms.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Activity a = permissionActivity;
        if (allow) {
            shadowOf(app).grantPermissions(perms);
        } else {
            shadowOf(app).denyPermissions(perms);
            for (String p : perms) {
                // as the system: after one refusal it asks the app for a rationale, after a second it asks no more
                if (a.shouldShowRequestPermissionRationale(p)) {
                    notAsked.add(p);
                }
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, !notAsked.contains(p));
            }
        }
        int code = permissionRequest.requestCode;
        permissionRequest = null;
        a.onRequestPermissionsResult(code, perms, results);
    }

    /** The account chooser's answer: the account the user picked, of the first type it allows. */
    private void answerChooser(String account) {
        if (chooser == null) {
            throw new IllegalStateException("no account chooser to answer");
        }
        String[] types = chooser.intent.getStringArrayExtra("allowableAccountTypes");
        // The system's chooser lets the user choose among accounts of every allowed type. Here the
        // type is always the first allowed one, or empty when the request names none. The account
        // name is not checked against any existing account.
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, types == null ? "" : types[0]);
        Intent request = chooser.intent;
        chooser = null;
        shadowOf(chooserActivity).receiveResult(request, Activity.RESULT_OK, picked);
    }

    // ---- running the app until it settles, and printing what the user would see

    /** Runs the main looper (its clock kept with real time) until nothing has happened for a while. */
    private void settle(Duration max) {
        long end = System.currentTimeMillis() + max.toMillis();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 800) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean step() {
        boolean busy = false;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy |= report();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        } catch (Throwable e) {
            System.out.println("error: " + e);
            e.printStackTrace();
            busy = true;
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return busy;
    }

    private boolean report() throws Exception {
        boolean changed = popFinished();
        startServices();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).getNextStartedActivity();
            changed = true;
            Intent intent = started.intent;
            ComponentName cn = intent.getComponent();
            Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started activity " + (cn != null ? cn.getClassName() : intent.toUri(0)) + (chosen == null ? "" : " of " + chosen.toUri(0)));
            if (cn != null && cn.getClassName().equals("android.accounts.ChooseTypeAndAccountActivity")) {
                chooser = started;
                chooserActivity = current();
                System.out.println("  (the system's account chooser: pick <account>)");
            } else if (!launch(intent, started.requestCode) && cn != null) {
                System.out.println("  (not an activity of the manifest: not launched)");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            changed = true;
            Toast t = ShadowToast.getLatestToast();
            System.out.println("toast " + (t.getView() == null ? ShadowToast.getTextOfLatestToast() : texts(t.getView())));
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            changed = true;
            System.out.println("dialog " + describe(shown.get(dialogs)));
        }
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
            if (r != null && r != seenRequests.get(c.get())) {
                seenRequests.put(c.get(), r);
                permissionRequest = r;
                permissionActivity = c.get();
                changed = true;
                boolean refused = notAsked.containsAll(Arrays.asList(r.requestedPermissions));
                System.out.println("permission request " + r.requestCode + " " + Arrays.toString(r.requestedPermissions) + (refused ? " (not asked again: denied)" : " (allow / deny)"));
                if (refused) {
                    answerPermissions(false);
                }
            }
        }
        for (View root : roots()) {
            WebView web = findWebView(root);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(pages.get(web))) {
                pages.put(web, url);
                changed = true;
                System.out.println("page " + url);
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client != null) {
                    // A real WebView calls these two methods as the page actually loads. Here they
                    // run back to back, once for each new URL seen, with a null favicon.
                    client.onPageStarted(web, url, null);
                    client.onPageFinished(web, url);
                }
            }
        }
        return changed;
    }

    private static String describe(Dialog d) {
        if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            StringBuilder b = new StringBuilder();
            b.append(render(shadowOf(a).getTitle())).append(": ").append(render(shadowOf(a).getMessage()));
            for (int i = 0; a.getListView() != null && i < a.getListView().getCount(); i++) {
                b.append(" | ").append(a.getListView().getItemAtPosition(i));
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (a.getButton(which) != null && a.getButton(which).getVisibility() == View.VISIBLE) {
                    b.append(" [").append(a.getButton(which).getText()).append(']');
                }
            }
            return b.toString();
        }
        return d.getClass().getName() + ": " + (d.getWindow() == null ? "" : texts(d.getWindow().getDecorView()));
    }

    private static String texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join(" | ", out);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Words split on blanks; a word that starts with a quote runs to the closing quote ("" is empty). */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            StringBuilder w = new StringBuilder();
            if (line.charAt(i) == '"') {
                i++;
                while (i < line.length() && line.charAt(i) != '"') {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                    }
                    w.append(line.charAt(i++));
                }
                i++;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    w.append(line.charAt(i++));
                }
            }
            words.add(w.toString());
        }
        return words;
    }
}
