/*
 * Wires an activity's views by reflection from annotations, reading only members declared on the
 * activity's own class and not inherited ones. A first pass stores the view for each @ViewById
 * into its field and, on request, makes the activity itself the view's click or long-click
 * listener. A second pass binds each @Click or @LongClick method to every listed view through
 * invoker listeners. Views are looked up in the decor view, so this must run after the content
 * view is set; ids with no view are skipped.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.LongClick;
import com.draroza.base.annotation.ViewById;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ViewInjector {
    static final HashMap fieldCachingHashMap = new HashMap();

    // Binds @ViewById fields first, then wires @Click / @LongClick methods.
    public static void inject(Activity activity) {
        {
            View rootView = activity.getWindow().getDecorView();

            Field[] fields = activity.getClass().getDeclaredFields();
            for (Field field : fields) {
                ViewById anno = field.getAnnotation(ViewById.class);
                if (anno != null) {
                    // Only the first id in the annotation's value is used; any further ids are
                    // ignored.
                    int id = anno.value()[0];

                    View v = rootView.findViewById(id);
                    if (v != null) {
                        try {
                            field.setAccessible(true);
                            // A view whose type does not match the field fails here, with a
                            // message naming both types.
                            field.set(activity, v);
                        } catch (Exception e) {
                            throw new RuntimeException("@ViewById error.. member=" + field.getType().getSimpleName() + " " + field.getName() + " but actually=" + v.getClass().getSimpleName(), e);
                        }

                        // These casts require the activity to implement the listener interface, or
                        // a ClassCastException is thrown. Because the method pass runs later, a
                        // @Click or @LongClick method bound to the same view replaces this
                        // listener.
                        if (anno.click())
                            v.setOnClickListener((View.OnClickListener)activity);
                        if (anno.longClick())
                            v.setOnLongClickListener((View.OnLongClickListener)activity);
                    }
                }
            }
        }

        {
            View rootView = activity.getWindow().getDecorView();

            Method[] methods = activity.getClass().getDeclaredMethods();
            for (Method m : methods) {
                Click anno = m.getAnnotation(Click.class);
                if (anno != null) {
                    // The method must be public because this code never calls setAccessible on it
                    // before it is invoked reflectively. It must take either no parameters or
                    // exactly one View, and that choice decides whether the view is passed.
                    if (!Modifier.isPublic(m.getModifiers())) {
                        throw new AssertionError("@Click Method modifier not public.. method=" + m.getName());
                    }
                    Class[] ptypes = m.getParameterTypes();
                    boolean view = (ptypes.length == 1);
                    if (ptypes.length > 1) {
                        throw new AssertionError("@Click Too many method parameters error.. method=" + m.getName());
                    }
                    if (ptypes.length == 1 && ptypes[0] != View.class) {
                        throw new AssertionError("@Click Method parameter type is not View type.. method=" + m.getName());
                    }
                    for (int id : anno.value()) {
                        View v = rootView.findViewById(id);
                        if (v != null) {
                            v.setOnClickListener(new ClickInvoker(view, m, activity));
                        }
                    }
                }

                // A method may carry both annotations; each one is checked and bound separately.
                LongClick anno2 = m.getAnnotation(LongClick.class);
                if (anno2 != null) {
                    if (!Modifier.isPublic(m.getModifiers())) {
                        throw new AssertionError("@LongClick Method modifier not public.. method=" + m.getName());
                    }
                    Class[] ptypes = m.getParameterTypes();
                    boolean view = (ptypes.length == 1);
                    if (ptypes.length > 1) {
                        throw new AssertionError("@LongClick Too many method parameters error.. method=" + m.getName());
                    }
                    if (ptypes.length == 1 && ptypes[0] != View.class) {
                        throw new AssertionError("@LongClick Method parameter type is not View type.. method=" + m.getName());
                    }
                    for (int id : anno2.value()) {
                        View v = rootView.findViewById(id);
                        if (v != null) {
                            v.setOnLongClickListener(new LongClickInvoker(view, m, activity));
                        }
                    }
                }
            }
        }
    }
}
