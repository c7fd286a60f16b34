package app.socket;

/**
 * A cancel flag shared between a session's threads; once set it stays set.
 */
public class FlagHolder {
    /**
     * Volatile, so a set made on one thread is seen by the others without locking.
     */
    private volatile boolean flag = false;

    public void setFlag() {
        flag = true;
    }

    public boolean isFlag() {
        return flag;
    }
}
