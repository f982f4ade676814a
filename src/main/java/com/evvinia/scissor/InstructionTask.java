/*
 * Timer task that passes one scheduled Instruction back to its ScissorWorker when it is due, and
 * orders itself by that instruction.
 */
package com.evvinia.scissor;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.TimerTask;

public class InstructionTask extends TimerTask implements Comparable {

    private final Instruction instruction;
    private final ScissorWorker worker;

    private WMSLogger logger = WMSLoggerFactory.getLogger(InstructionTask.class);

    public InstructionTask(Instruction instruction, ScissorWorker worker) {
        this.instruction = instruction;
        this.worker = worker;
    }

    @Override
    public void run() {

        int repeat = instruction.getRepeat();

        logger.info("Switching to " + Arrays.toString(instruction.getStreams()) +
                " by schedule" +
                (repeat > 0 ? " (repeating in " + repeat + "s)" : ""));
        // This runs on the Timer's thread, not the worker thread, so handleInstruction can be
        // entered from both.
        worker.handleInstruction(instruction);
    }

    public final Instruction getInstruction() {
        return instruction;
    }

    @Override
    public int compareTo(Object o) {
        // Because of the cast, comparing with anything other than an InstructionTask throws
        // ClassCastException.
        InstructionTask task = (InstructionTask) o;
        return this.instruction.compareTo(task.instruction);
    }
}
