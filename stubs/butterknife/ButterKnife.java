// Stand-in for ButterKnife, which is not served here: only what the committed *$$ViewBinder
// classes and ButterKnife.bind(activity) use. No annotation processor; the binders are written.
package butterknife;

import android.app.Activity;
import android.view.View;

public final class ButterKnife {

    public interface ViewBinder<T> {
        void bind(Finder finder, T target, Object source);

        void unbind(T target);
    }

    /** Looks views up in the activity that is bound. */
    public static final class Finder {

        public View findRequiredView(Object source, int id, String who) {
            View view = ((Activity) source).findViewById(id);
            if (view == null) {
                throw new IllegalStateException("Required view with ID " + id + " for " + who + " was not found.");
            }
            return view;
        }

        @SuppressWarnings("unchecked")
        public <T> T castView(View view, int id, String who) {
            return (T) view;
        }
    }

    /** Runs the target's generated binder, TargetClass$$ViewBinder. */
    @SuppressWarnings("unchecked")
    public static void bind(Activity target) {
        try {
            Class<?> binder = Class.forName(target.getClass().getName() + "$$ViewBinder");
            ((ViewBinder<Activity>) binder.newInstance()).bind(new Finder(), target, target);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Unable to bind views for " + target.getClass().getName(), e);
        }
    }
}
