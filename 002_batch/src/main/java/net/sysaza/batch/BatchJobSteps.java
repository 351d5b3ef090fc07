/*
 * Ordered step contexts of a job, with counters of pending, running, succeeded and failed steps,
 * mapped through the NwData annotations. add appends a pending step. getNext claims the next
 * pending step and moves it from pending to running, and update stores a finished step and moves
 * it from running to succeeded or failed. resetForAdoption returns processing steps to pending so
 * they can be claimed again.
 */
package net.sysaza.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@NwDataEnabled
public final class BatchJobSteps {

	/**
	 * Takes five values in order: total, pending, running, succeeded, failed.
	 */
	static final String PROGRESS_STRING = "%d total steps: %d pending, %d running, %d succeeded, %d failed";
	static final String ZERO_PROGRESS_STRING = String.format(PROGRESS_STRING, 0, 0, 0, 0, 0);

	@NwDataField(key = "Steps")
	private List<BatchStepContext> steps;

	/**
	 * Scan start for getNext; steps before it are not revisited until resetStepIndex sets it back
	 * to 0.
	 */
	@NwDataField(key = "StepIndex")
	private int stepIndex;

	@NwDataField(key = "StepsPending")
	private int stepsPending;

	@NwDataField(key = "StepsRunning")
	private int stepsRunning;

	@NwDataField(key = "StepsSucceeded")
	private int stepsSucceeded;

	@NwDataField(key = "StepsFailed")
	private int stepsFailed;


	/**
	 * Creates an empty instance of this class. This constructor, presented for the sake
	 * of transforming to {@link Document} and vice versa, should not be explicitly invoked.
	 */
	public BatchJobSteps() {
		// Starts with a mutable empty list so add works on a fresh instance.
		steps = new ArrayList<>();
	}

	BatchJobSteps(List<BatchStepContext> steps, int stepIndex, int stepsPending, int stepsRunning, int stepsSucceeded, int stepsFailed) {
		this.steps = steps;
		this.stepIndex = stepIndex;
		this.stepsPending = stepsPending;
		this.stepsRunning = stepsRunning;
		this.stepsSucceeded = stepsSucceeded;
		this.stepsFailed = stepsFailed;
	}

	List<BatchStepContext> getSteps() {
		// Read-only view, so changes go through add and update, which keep the counters in line
		// with the list.
		return Collections.unmodifiableList(steps);
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public int getStepsPending() {
		return stepsPending;
	}

	public int getStepsRunning() {
		return stepsRunning;
	}

	public int getStepsSucceeded() {
		return stepsSucceeded;
	}

	public int getStepsFailed() {
		return stepsFailed;
	}

	void resetStepIndex() {
		stepIndex = 0;
	}

	void resetForAdoption() {
		// stepIndex is not touched here, so a step reset to PENDING that lies before stepIndex is
		// reached by getNext only after resetStepIndex.
		steps.stream().filter(sc -> sc.getStatus() == BatchJobStatus.PROCESSING)
				.forEach(sc -> sc.setStatus(BatchJobStatus.PENDING));
		stepsPending = stepsRunning;
		stepsRunning = 0;
	}

	void add(BatchStepType stepType, BatchStepParameters stepParameters) {
		// The new step's count is its list position, which update later uses as the index to
		// replace it.
		steps.add(new BatchStepContext(steps.size(), stepType, stepParameters));
		stepsPending++;
	}

	BatchStepContext getNext() {
		// Finds the first PENDING step at or after stepIndex, or returns null if there is none and
		// leaves stepIndex at the end. With steps [SUCCESS, PENDING, PENDING] and stepIndex 0, it
		// returns index 1 and leaves stepIndex at 2.
		stepIndex = IntStream.range(stepIndex, steps.size())
				.filter(i -> steps.get(i).getStatus() == BatchJobStatus.PENDING).findFirst().orElse(steps.size());
		if (stepIndex == steps.size()) {
			return null;
		}
		BatchStepContext stepContext = steps.get(stepIndex);
		// Moves past the claimed step so the next call starts scanning after it.
		stepIndex++;
		stepsPending--;
		stepsRunning++;
		return stepContext;
	}

	void update(BatchStepContext stepContext) {
		// Replaces by count, so the context must carry its own position in this list. Only SUCCESS
		// and FAILED move counters; any other status just stores the context.
		steps.set(stepContext.getCount(), stepContext);
		if (stepContext.getStatus() == BatchJobStatus.SUCCESS) {
			stepsRunning--;
			stepsSucceeded++;
		} else if (stepContext.getStatus() == BatchJobStatus.FAILED) {
			stepsRunning--;
			stepsFailed++;
		}
	}

	String progressString() {
		// Example: three steps with one pending, one running and one succeeded give "3 total
		// steps: 1 pending, 1 running, 1 succeeded, 0 failed".
		return String.format(PROGRESS_STRING, steps.size(), stepsPending, stepsRunning, stepsSucceeded, stepsFailed);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BatchJobSteps that)) {
			return false;
		}
		// Compares the step list and every counter, so two instances that differ only in stepIndex
		// are not equal.
		return Objects.equals(steps, that.steps)
				&& stepIndex == that.stepIndex
				&& stepsPending == that.stepsPending
				&& stepsRunning == that.stepsRunning
				&& stepsSucceeded == that.stepsSucceeded
				&& stepsFailed == that.stepsFailed;
	}

	@Override
	public int hashCode() {
		return Objects.hash(steps, stepIndex, stepsPending, stepsRunning, stepsSucceeded, stepsFailed);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
	}

}
