package dcm.pianomidibleusb.activity;

/**
 * A tab of MainActivity, which calls these on the tab activities it holds.
 */
public interface ITabActivity {
    void updateActivity();

    void resetControllerAndNotes();

    void stop();

    void updateControl(int cc, int value);

    void updateSettings();
}
