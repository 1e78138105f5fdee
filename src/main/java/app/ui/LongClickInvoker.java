/*
 * Long-click listener that calls a reflected method on target, passing the view when takesView is
 * set and no arguments otherwise. It always returns true, which consumes the long click, and wraps
 * access or invocation failures, including exceptions the method throws, in RuntimeException.
 */
package app.ui;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final public class LongClickInvoker implements View.OnLongClickListener {
    final public Object target;
    final public Method method;
    final public boolean takesView;

    public LongClickInvoker(boolean takesView, Method method, Object target) {
        this.takesView = takesView;
        this.method = method;
        this.target = target;
    }

    @Override
    public boolean onLongClick(View view) {
        try {
            if (takesView)
                method.invoke(target, view);
            else
                method.invoke(target);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
