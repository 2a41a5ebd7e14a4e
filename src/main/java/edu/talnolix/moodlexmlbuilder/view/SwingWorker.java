/*
 * Starts a plain thread in the constructor that calls the subclass's construct(), so creating the
 * worker is what starts the work.
 */
package edu.talnolix.moodlexmlbuilder.view;

/**
 * Runs construct() on a new background thread as soon as the worker is created, so a subclass
 * only overrides construct() and the event thread stays free.
 */
public abstract class SwingWorker {

    /**
     * The long running work. Its result is not used.
     */
    public abstract Object construct();

    public SwingWorker() {
        // The thread starts from the superclass constructor, so construct() may run before the
        // subclass's own fields are set.
        new Thread(new Runnable() {
            public void run() {
                construct();
            }
        }).start();
    }
}
