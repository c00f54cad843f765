/*
 * Dispatches handler messages to listeners without keeping their target alive. The target is held
 * through weak references, and handleMessage picks the first still-live one in the order activity,
 * fragment, context. For the chosen target, the primary listener runs before the second listener
 * of the same kind, and listeners of the other kinds are skipped. Once the referenced object has
 * been collected, its reference returns null and the message is dropped without notice.
 */
package pay.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that keeps weak references to its activity, fragment or context
 * and forwards messages to the matching listeners.
 */
public class WeakContextHandler extends Handler {

    /**
     * Package-private. The constructor sets only this one, so activityRef and fragmentRef stay
     * null unless other code in the package assigns them.
     */
    WeakReference<Context> contextRef;
    WeakReference<Activity> activityRef;
    WeakReference<Fragment> fragmentRef;

    /**
     * Only contextCallback has a setter in this class.
     */
    private ContextMessageListener contextCallback, secondContextCallback;
    private ActivityMessageListener activityCallback, secondActivityCallback;
    private FragmentMessageListener fragmentCallback, secondFragmentCallback;

    /**
     * @param context
     */
    public WeakContextHandler(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * @param callback
     */
    public void setContextCallback(ContextMessageListener callback) {
        this.contextCallback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        Fragment fragment = null;
        if (fragmentRef != null) {
            fragment = fragmentRef.get();
        }
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        // A null message is ignored.
        if (msg != null) {
            // An activity wins even if a fragment or context is also live. For example, with both
            // an activity and a context set, only the activity listeners run.
            if (activity != null) {
                if (activityCallback != null) {
                    activityCallback.onActivityMessage(msg, activity);
                }
                if (secondActivityCallback != null) {
                    secondActivityCallback.onActivityMessage(msg, activity);
                }
            } else if (fragment != null){
                if (fragmentCallback != null) {
                    fragmentCallback.onFragmentMessage(msg, fragment);
                }
                if (secondFragmentCallback != null) {
                    secondFragmentCallback.onFragmentMessage(msg, fragment);
                }
            } else if (context != null) {
                if (contextCallback != null) {
                    contextCallback.onMessage(msg, context);
                }
                if (secondContextCallback != null) {
                    secondContextCallback.onMessage(msg, context);
                }
            }
        }
    }

    public interface ActivityMessageListener {
        void onActivityMessage(Message msg, Activity activity);
    }

    public interface FragmentMessageListener {
        void onFragmentMessage(Message msg, Fragment fragment);
    }

    public interface ContextMessageListener {
        void onMessage(Message msg, Context context);
    }
}
