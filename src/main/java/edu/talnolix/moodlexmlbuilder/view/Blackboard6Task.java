package edu.talnolix.moodlexmlbuilder.view;

import edu.talnolix.moodlexml.Blackboard6Converter;
import edu.talnolix.moodlexml.FileUtilities;

import java.io.IOException;

/**
 * Runs a Blackboard6Converter conversion through a SwingWorker and reports progress as a
 * percentage from 0 to 100 for the UI to poll.
 */
class Blackboard6Task {
    /**
     * outputFile, zipFile and namePrefix must be set before go(), because ActualTask reads them
     * when the conversion runs.
     */
    public String outputFile;
    public String zipFile;
    public String namePrefix;
    
    private int lengthOfTask = 100;
    private int current = 0;

    Blackboard6Converter converter = new Blackboard6Converter();

    void go() {
        current = 0;
        new SwingWorker() {
            @Override
            public Object construct() {
                // The conversion itself runs inside ActualTask's constructor.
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
        // current changes only here and in stop(), so done() reflects the last poll or a stop.
        current = converter.percentComplete; // get the current percent complete        
        return current;
    }

    /**
     * Marks the task done, removes the extracted zip folder and deletes an output file left below
     * 100 percent. The writer and stream are closed before the delete, and an IOException skips
     * the delete.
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
        // For example, 42 gives "Processing Questions...42% complete."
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
            
            converter.ParseBlackboard6XML( zipFile, outputFile,  namePrefix);
            // A cancelled conversion returns early; stop() then removes what it left behind.
            if (converter.stopped) {
                stop();
            }
           
        }
    }
}
