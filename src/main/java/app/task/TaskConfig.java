package app.task;

public class TaskConfig {
    /**
     * Created once, when the class loads, and shared by every user of this field.
     */
    public static d.e.b.b client = new d.e.b.b();
}
