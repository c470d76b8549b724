/*
 * Fixed set of page states compared by identity; the label only serves toString. The three
 * MarkedPageState instances form a group that CacheSession tests with instanceof when checking
 * conflicts and collecting addresses.
 */
package zalsaTix.bytecodes;

public class PageStates {
    public static final PageStates load = new PageStates("Load");
    public static final PageStates updateBackup = new PageStates("Update_BK");
    public static final PageStates callDelete = new PageStates("Call_De");
    public static final PageStates callUpdate = new PageStates("Call_Update");

    public static final PageStates newMarkEnd = new MarkedPageState("NewM_End");
    public static final PageStates newMark = new MarkedPageState("NewM");
    public static final PageStates newMarkCall = new MarkedPageState("MewC");

    private final String label;

    protected PageStates(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public static class MarkedPageState extends PageStates {
        protected MarkedPageState(String label) {
            super(label);
        }
    }
}
