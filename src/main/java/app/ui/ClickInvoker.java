package app.ui;

import android.view.View;

import java.lang.reflect.Method;

/**
 * The click twin of LongClickInvoker: it calls the method the same way.
 */
final public class ClickInvoker implements View.OnClickListener {
    final public LongClickInvoker invoker;

    public ClickInvoker(boolean takesView, Method method, Object target) {
        this.invoker = new LongClickInvoker(takesView, method, target);
    }

    @Override
    public void onClick(View view) {
        invoker.onLongClick(view);
    }
}
