/*
 * Reads a control file line by line and turns each instruction line into an Instruction on the
 * shared queue that the worker consumes. Every call reads the whole file again and appends
 * whatever it parses, with no check against instructions already queued. Errors are logged and
 * never thrown to the caller.
 */
package com.evvinia.scissor;

import com.wowza.wms.logging.WMSLogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A delegator class that is able to reprocess the file and feed the instructions into the instruction queue
 *
 */
public class FileReprocessor {
    private WMSLogger logger;
    private ConcurrentLinkedQueue<Instruction> instructionQueue;

    public void reprocess(String fileName) {
        logger.info("Reprocessing file " + fileName);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fileName));
            // lineNo also counts comment lines, so the logged numbers match the lines of the file.
            int lineNo = 0;
            String line;
            while ((line = br.readLine()) != null) {
                lineNo++;
                // Only a "#" in the very first column is skipped here; fromLine also drops
                // comments that follow leading spaces.
                if (line.startsWith("#")) {
                    continue;
                }
                Instruction instruction = Instruction.fromLine(line);
                if (instruction != null) {
                    logger.info("Adding instruction from line " + lineNo + " into the queue " + instruction);
                    instructionQueue.add(instruction);
                }
            }
        } catch (FileNotFoundException fne) {
            // A missing file queues nothing. After an IOException in the middle of the file, the
            // instructions already read stay in the queue.
            logger.error("Error in reprocessor 1: " + fne.getMessage(), fne);
        } catch (IOException ioe) {
            logger.error("Error in reprocessor 2: "+ ioe.getMessage(), ioe);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    public FileReprocessor(WMSLogger logger, ConcurrentLinkedQueue<Instruction> instructionQueue) {
        this.logger = logger;
        this.instructionQueue = instructionQueue;
    }
}
