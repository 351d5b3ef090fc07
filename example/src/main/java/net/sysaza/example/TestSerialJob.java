/*
 * Runs the whole job in one execute call: it splits the trimmed text on whitespace, then for each
 * word it checks the context, pauses and counts. Only a run that gets through every word stores
 * Results, a summary and SUCCESS; an early return keeps whatever status the context already has,
 * except that STOPPING becomes STOPPED. The Factory registers the Parameters and Results classes
 * for V2_TEST_SERIAL so the framework can read and write them.
 */
package net.sysaza.example;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The sample serial job V2_TEST_SERIAL: counts the words of its text, one word a unit of work, and
 * stores the count as its results and summary. Between words it checks its context, so a stop
 * request ends it as STOPPED; any other status it is given (FAILED at server shutdown) is left.
 */
public class TestSerialJob extends SerialBatchJob {

	public TestSerialJob(@NonNull BatchJobContext jobContext) {
		super(jobContext);
	}

	@Override
	public void execute(@NonNull NwContext nwContext) {
		BatchJobContext jobContext = getJobContext();
		Parameters parameters = (Parameters) jobContext.getParameters();
		// Trimming first matters: " hello world" split on whitespace gives an empty first element,
		// so it would count 3 words instead of 2.
		String text = parameters.text.trim();
		// A blank text gives no words, so the loop is skipped and the job succeeds with a count of
		// 0; splitting "" directly would give one empty word.
		String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
		int count = 0;
		for (String word : words) {
			// The check comes before each word's pause, so a stop is seen no more than one pause
			// late; with no words the context is never checked.
			if (!checkJobContext()) {
				if (jobContext.getStatus() == BatchJobStatus.STOPPING) {
					// Stopped before the third of five words, this gives "Stopped after 2 of 5
					// words".
					jobContext.setSummary(String.format("Stopped after %d of %d words", count, words.length));
					jobContext.setStatus(BatchJobStatus.STOPPED);
				}
				// Any other failed check returns without touching the summary, the status or the
				// results.
				return;
			}
			pause(parameters.pauseMillis);
			count++;
		}
		// The results and summary are set before the status becomes SUCCESS.
		jobContext.setJobResults(new Results(count));
		jobContext.setSummary(String.format("%d words in \"%s\"", count, text));
		jobContext.setStatus(BatchJobStatus.SUCCESS);
	}

	private static void pause(long millis) {
		try {
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored instead of being swallowed, so later code and the
			// caller can still see it; the current word is still counted.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
		// Uses the summary, so after a stop it carries the stopped-after text, and after a status
		// set from outside it carries whatever summary the context already had.
		return "Word count " + getJobContext().getStatus() + ": " + getJobContext().getSummary();
	}

	/**
	 * The text whose words are counted, and a pause before each word.
	 */
	@NwDataEnabled
	public static class Parameters implements SerialBatchJobParameters {

		@NwDataField(key = "Text", required = true)
		private String text;

		@NwDataField(key = "PauseMillis")
		private long pauseMillis;

		private Parameters() {
		}

		public Parameters(String text, long pauseMillis) {
			this.text = text;
			this.pauseMillis = pauseMillis;
		}

		@Override
		public @NonNull String getSummary(NwContext nwContext) {
			return "Count the words of \"" + text + "\"";
		}
	}

	@NwDataEnabled
	public static class Results implements BatchJobResults {

		@NwDataField(key = "WordCount")
		private int wordCount;

		private Results() {
		}

		Results(int wordCount) {
			this.wordCount = wordCount;
		}

		public int getWordCount() {
			return wordCount;
		}
	}

	public static class Factory implements BatchJobFactory {

		@Override
		public Set<BatchJobType> getTypes() {
			return Set.of(BatchJobType.V2_TEST_SERIAL);
		}

		@Override
		public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
			return Parameters.class;
		}

		@Override
		public Class<? extends BatchJobResults> getResultsClass() {
			return Results.class;
		}

		@Override
		public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
			return new TestSerialJob(jobContext);
		}
	}
}
