package app.ui;

/**
 * One choice of a ChoiceItems list: a label, given as text or as a string resource, and the int
 * value stored when it is chosen. The label text wins when both are set; a resource label is
 * looked up only when the list is shown.
 *
 * For a file (FileUtils.createActionLabel) the label is the name without its extension, and the
 * extension (".png") and the original name are kept as well.
 */
public class ActionLabelFormatter {
    public final String label;
    public final int labelRes;
    public final int value;

    public String extension;
    public String originalName;

    public ActionLabelFormatter(String label, int labelRes, int value) {
        this.label = label;
        this.labelRes = labelRes;
        this.value = value;
    }
}
