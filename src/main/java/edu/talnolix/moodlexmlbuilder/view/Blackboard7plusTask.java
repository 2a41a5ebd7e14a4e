package edu.talnolix.moodlexmlbuilder.view;

import edu.talnolix.moodlexml.Blackboard7plusConverter;
import edu.talnolix.moodlexml.FileUtilities;

import java.io.IOException;

/**
 * Runs a Blackboard7plusConverter conversion through a SwingWorker and exposes its progress from 0
 * to 100 for the UI to poll.
 */
class Blackboard7plusTask {
    /**
     * outputFile, zipFile and namePrefix must be set before go(). ActualTask passes them to the
     * converter.
     */
    public String outputFile;
    public String zipFile;
    public String namePrefix;
    
    private int lengthOfTask = 100;
    private int current = 0;

    Blackboard7plusConverter converter = new Blackboard7plusConverter();

    void go() {
        current = 0;
        new SwingWorker() {
            @Override
            public Object construct() {
                // ActualTask's constructor performs the whole conversion.
                return new ActualTask();
            }
        };
    }

    /**
     * Returns how much work needs to be done.
     */
    int getLengthOfTask() {
        return lengthOfTask;
    }

    /**
     * Returns how much has been done.
     */
    int getCurrent() {        
        // current is refreshed only here and in stop(), so done() depends on the latest poll.
        current = converter.percentComplete; // get the current percent complete        
        return current;
    }

    /**
     * Ends the task, deletes the extracted zip folder and, below 100 percent, removes the partial
     * output. The writer and stream are closed before the delete. An IOException leaves the file
     * in place.
     */
    void stop() {
        converter.stopped = converter.percentComplete < 100;
        current = lengthOfTask;
 
        FileUtilities.removeDirectory(converter.zipFileFolder);

        boolean exists = converter.outFile != null && converter.outFile.exists();
        if (exists && converter.percentComplete < 100) {
            try {
                converter.xmlOutFile.flush();  // flush the output filebuffer
                converter.xmlOutFile.close();  // close the output file object

                converter.outFileStream.flush(); // flush the output filestreambuffer
                converter.outFileStream.close(); // close the output filestream object
                
                converter.outFile.delete(); // delete the incomplete ouput file
                
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns whether the task has completed.
     */
    boolean done() {
        if (current >= lengthOfTask) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a status message with the current percent complete.
     */
    String getMessage() {
        // For example, 75 gives "Processing Questions...75% complete."
        StringBuilder statMessage = new StringBuilder("Processing Questions...");
        statMessage.append(String.valueOf(current));
        statMessage.append("% complete.");
        return statMessage.toString();
        
    }

    /**
     * The actual long running task.
     */
    class ActualTask {

        ActualTask() {
            
            converter.ParseBlackboard7plusXML( zipFile, outputFile,  namePrefix);
            // A cancelled conversion returns early; stop() then removes what it left behind.
            if (converter.stopped) {
                stop();
            }
           
        }
    }
}
