/*
 * Exercises the batch job operator through the shared services, manager and scheduler of the base
 * class, each test in a fresh zone under a "tester" user context. Jobs are built with the serial
 * and parallel helpers, submitted, read back by id from the repository, and driven either by
 * inline scheduler passes or, after MANAGER.start(), on the manager's executor. Order matters in
 * several tests: a job must be picked by processJob before stop can find it STARTED or STOPPING.
 * Listeners and the manager's start are undone in finally, since the operator and manager are
 * shared with every other test.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.example.TestParallelJob;
import net.sysaza.example.TestParallelStep;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The operator's jobs: submit, stop, resubmit, verbose logging and waiting, the logic blocks
 * that call it, and the context clone support that carries a submission's composition id.
 */
class OperatorTest extends BatchTestSupport {

	@Test
	void storedContextReadsBackWithEveryField() throws Exception {
		// Builds the context without submitting it, then adds one step and one framework error, so
		// that the round trip also covers steps, an error's class name and stack trace, and the
		// status history.
		BatchJobContext built = parallel(nwContext, "7").setNotification(true).build();
		built.addStep(BatchStepType.TEST_PARALLEL, new TestParallelStep.Parameters("8"));
		built.addError(new FrameworkBatchJobError(new IllegalStateException("boom")));

		// Inserts straight through the repository; the id returned is what the stored job's
		// getNwId reads back.
		String jobId = SERVICES.getRepository().insert(nwContext, null, built, true);
		BatchJobContext stored = job(jobId);

		assertEquals(jobId, stored.getNwId());
		assertEquals("tester", stored.getUser());
		// Neither tenant nor lifecycle is set in this test, so tenant1 and Test are what the user
		// context built in the base class carries.
		assertEquals("tenant1", stored.getTenantStripe());
		assertEquals(built.getZone(), stored.getZone());
		assertEquals("Test", stored.getLifecycle());
		assertEquals(BatchJobType.V2_TEST_PARALLEL, stored.getType());
		assertEquals(BatchJobStatus.SUBMITTED, stored.getStatus());
		// The summary is derived from the parallel parameters: the item list [7] is rendered into
		// the text.
		assertEquals("Square each of [7]", stored.getSummary());
		assertEquals(built.getProgress(), stored.getProgress());
		// No priority or weight is set on the builder, so LOW and 100 are the values this type
		// gets when built.
		assertEquals(BatchJobPriority.LOW.getValue(), stored.getPriority());
		assertEquals(100, stored.getWeight());
		assertTrue(stored.isNotify());
		// Parameters are compared through their document form rather than as objects; the Item
		// field of the step shows that step parameters read back as well.
		assertEquals(NwDataUtils.objectToDocument(built.getParameters()), NwDataUtils.objectToDocument(stored.getParameters()));
		assertEquals(built.getJobSteps(), stored.getJobSteps());
		assertEquals("8", NwDataUtils.objectToDocument(stored.getJobSteps().getSteps().get(0).getParameters()).get("Item"));
		assertEquals(built.getErrors(), stored.getErrors());
		assertEquals(IllegalStateException.class.getName(), stored.getErrors().get(0).getClassName());
		assertEquals(built.getErrors().get(0).getStackTrace(), stored.getErrors().get(0).getStackTrace());
		assertEquals(built.getJobStatusHistory(), stored.getJobStatusHistory());
		assertEquals(built.getJobStatusHistory().get(0).getInstant(), stored.getJobStatusHistory().get(0).getInstant());
	}

	@Test
	void submitStoresTheJobWithItsSequenceCompositionAndListeners() throws Exception {
		List<String> heard = new ArrayList<>();
		// Records each id passed to afterSubmit, in submit order.
		BatchJobOperator.Listener listener = new BatchJobOperator.Listener() {
			@Override
			public void afterSubmit(BatchJobContext jobContext, String jobId) {
				heard.add(jobId);
			}
		};
		// The operator is shared by all tests, so the listener is removed in finally, or it would
		// keep hearing later tests' submissions.
		OPERATOR.addListener(listener);
		try {
			// Set before submitting, the property is stored on each job as its composition
			// submission id.
			nwContext.setProperty("JobCompositionSubmissionId", "composition-1");
			// Both jobs share one sequential execution key, made unique by the zone; the first job
			// has no earlier job under the key and gets no dependency, the second gets the first.
			String first = submit(serial(nwContext, "first", 0).setSequentialExecutionKey("key-" + nwContext.getZone()));
			String second = submit(serial(nwContext, "second", 0).setSequentialExecutionKey("key-" + nwContext.getZone()));

			assertEquals(List.of(first, second), heard);
			BatchJobContext stored = job(second);
			assertEquals(BatchJobStatus.SUBMITTED, stored.getStatus());
			assertEquals(List.of(first), stored.getJobDependencies());
			assertEquals("composition-1", stored.getJobCompositionSubmissionId());
			assertEquals(List.of(), job(first).getJobDependencies());

			// The key is looked up in the target database given, across tenants.
			NwContext otherTenant = new NwUserContextBuilder("tester").setTenant("tenant2").build();
			// The new job depends only on the newest job under the key, second, and not on first
			// as well, so the key chains each job to its direct predecessor.
			String third = OPERATOR.submit(serial(otherTenant, "third", 0).setSequentialExecutionKey("key-" + nwContext.getZone()).build(),
					new CloudDatabases("CLOUDADMIN"));
			assertEquals(List.of(second), job(third).getJobDependencies());
		} finally {
			OPERATOR.removeListener(listener);
		}
	}

	@Test
	void cloneSupportCarriesTheCompositionSubmissionIdToTheClonedContext() throws Exception {
		BatchJobsContextCloneSupportProvider cloneSupport = new BatchJobsContextCloneSupportProvider();
		NwContext cloned = new NwUserContextBuilder("tester").build();
		// Without the property on the source, cloneContext adds nothing to the clone.
		cloneSupport.cloneContext(nwContext, cloned);
		assertFalse(cloned.hasProperty("JobCompositionSubmissionId"));

		nwContext.setProperty("JobCompositionSubmissionId", "composition-1");
		// Once the source carries the id, cloneContext copies it into the cloned context.
		cloneSupport.cloneContext(nwContext, cloned);
		assertEquals("composition-1", cloned.getProperty(String.class, "JobCompositionSubmissionId"));
		nwContext.setProperty("JobCompositionSubmissionId", "composition-2");
		// absorbProperties reads from the first context and writes into the second, so the clone
		// now holds composition-2.
		cloneSupport.absorbProperties(nwContext, cloned);
		// An original without the property leaves the cloned context as it was.
		cloneSupport.absorbProperties(new NwUserContextBuilder("tester").build(), cloned);
		// Submitting under the clone shows the value reaches the stored job.
		assertEquals("composition-2", job(submit(serial(cloned, "cloned", 0))).getJobCompositionSubmissionId());
	}

	@Test
	void stopEndsWaitingAndStartedJobsAndRefusesOthers() throws Exception {
		String waiting = submit(serial(nwContext, "waiting", 0));
		// A job still waiting is stopped at once: STOPPED both in the returned context and in
		// storage.
		assertEquals(BatchJobStatus.STOPPED, OPERATOR.stop(nwContext, waiting).getStatus());
		assertEquals(BatchJobStatus.STOPPED, job(waiting).getStatus());

		String started = submit(parallel(nwContext, "1", "2"));
		// One inline pass starts the parallel job; stopping it at STARTED also gives STOPPED at
		// once, unlike a serial job running on the executor, which gives STOPPING first.
		SCHEDULER.processJob(false);
		assertEquals(BatchJobStatus.STARTED, job(started).getStatus());
		assertEquals(BatchJobStatus.STOPPED, OPERATOR.stop(nwContext, started).getStatus());

		// The first job is now STOPPED, which is not among the statuses listed in the message, so
		// a second stop throws.
		NwSysBatchJobException finished = assertThrows(NwSysBatchJobException.class, () -> OPERATOR.stop(nwContext, waiting));
		assertEquals("The batch job cannot be stopped: only jobs in the statuses Submitted, Hold, Pending, Steps Completed, "
				+ "Processing, Started, Finishing can be.", finished.getMessage());
		// An id with no stored job throws rather than returning null.
		NwSysBatchJobException unknown = assertThrows(NwSysBatchJobException.class, () -> OPERATOR.stop(nwContext, "no-such-job"));
		assertEquals("No batch job with id no-such-job exists.", unknown.getMessage());
	}

	@Test
	void stopWithDependenciesStopsTheDependentJobsFirst() throws Exception {
		// root, child and grandChild form a chain of dependencies; unrelated has none and must
		// stay SUBMITTED.
		String root = submit(serial(nwContext, "root", 0));
		String child = submit(serial(nwContext, "child", 0).setDependencies(List.of(root)));
		String grandChild = submit(serial(nwContext, "grandchild", 0).setDependencies(List.of(child)));
		String unrelated = submit(serial(nwContext, "unrelated", 0));

		// The true flag stops the dependents too, deepest first.
		OPERATOR.stop(nwContext, root, true);

		BatchJobStatusHistory rootStop = lastHistory(root);
		BatchJobStatusHistory childStop = lastHistory(child);
		BatchJobStatusHistory grandChildStop = lastHistory(grandChild);
		assertEquals(List.of(BatchJobStatus.STOPPED, BatchJobStatus.STOPPED, BatchJobStatus.STOPPED),
				List.of(rootStop.getStatus(), childStop.getStatus(), grandChildStop.getStatus()));
		// The checks allow equal instants, since stops made in quick succession can share a
		// timestamp; they only forbid a dependent stopped after its parent.
		assertFalse(grandChildStop.getInstant().isAfter(childStop.getInstant()));
		assertFalse(childStop.getInstant().isAfter(rootStop.getInstant()));
		assertEquals(BatchJobStatus.SUBMITTED, job(unrelated).getStatus());
	}

	@Test
	void stopLogicBlocksStopByTheInputRecordsId() throws Exception {
		String single = submit(serial(nwContext, "single", 0));
		String parent = submit(serial(nwContext, "parent", 0));
		String dependent = submit(serial(nwContext, "dependent", 0).setDependencies(List.of(parent)));

		BatchJobStopLogicBlock stop = new BatchJobStopLogicBlock();
		// One logic block class serves two names; under STOP_LB_NAME it stops only the job whose
		// id is in the input record's nwId field.
		stop.init(BatchJobStopLogicBlock.STOP_LB_NAME, nwContext);
		Document output = stop.execute(new LogicBlockInput(new Document("nwId", single))).getOutputRecordData();
		// The output record carries the status label and the stopped job's summary.
		assertEquals("Stopped", output.getString("JobStatus"));
		assertEquals("Count the words of \"single\"", output.getString("JobSummary"));

		BatchJobStopLogicBlock stopDependencies = new BatchJobStopLogicBlock();
		// Under STOP_DEPENDENCIES_LB_NAME the block also stops the dependents of the given job.
		stopDependencies.init(BatchJobStopLogicBlock.STOP_DEPENDENCIES_LB_NAME, nwContext);
		stopDependencies.execute(new LogicBlockInput(new Document("nwId", parent)));
		assertEquals(BatchJobStatus.STOPPED, job(parent).getStatus());
		assertEquals(BatchJobStatus.STOPPED, job(dependent).getStatus());
	}

	@Test
	void resubmitTakesCompletedFailedAndStoppedJobsOnly() throws Exception {
		String stopped = submit(serial(nwContext, "again", 0));
		OPERATOR.stop(nwContext, stopped);

		// Resubmit copies the stopped job to a new id with SUBMITTED status and the same summary.
		String resubmitted = OPERATOR.resubmit(nwContext, stopped);
		BatchJobContext again = job(resubmitted);
		assertFalse(stopped.equals(resubmitted));
		assertEquals(BatchJobStatus.SUBMITTED, again.getStatus());
		assertEquals("Count the words of \"again\"", again.getSummary());
		// SUCCESS is not among Failed, Stopped and Completed, so resubmitting the finished copy
		// throws.
		assertEquals(BatchJobStatus.SUCCESS, runToEnd(resubmitted).getStatus());

		assertEquals("The batch job cannot be resubmitted: only jobs in the statuses Failed, Stopped, Completed can be.",
				assertThrows(NwSysBatchJobException.class, () -> OPERATOR.resubmit(nwContext, resubmitted)).getMessage());
		assertThrows(NwSysBatchJobException.class, () -> OPERATOR.resubmit(nwContext, "no-such-job"));
	}

	@Test
	void verboseLoggingTogglesThroughOperatorAndSystemLibraryMethod() throws Exception {
		String jobId = submit(serial(nwContext, "verbose", 0));

		// Each toggle flips the flag, stores it and returns the updated context; from the default
		// this first toggle turns verbose logging on.
		assertTrue(OPERATOR.toggleVerboseLogging(nwContext, jobId).isVerboseLogLevel());
		assertTrue(job(jobId).isVerboseLogLevel());

		// The system library method flips the flag again, to off, and reports the new value under
		// JobVerboseLogLevel.
		Document output = new LogicBlockToggleVerboseLogging().execute(SystemLibraryMethod.MethodType.BATCH_TOGGLE_VERBOSE_LOGGING,
				nwContext, new Document("nwId", jobId));
		assertEquals(false, output.getBoolean("JobVerboseLogLevel"));
		assertFalse(job(jobId).isVerboseLogLevel());
	}

	@Test
	void runningSerialJobSeesStopAndVerboseLoggingThroughTheManager() throws Exception {
		// 60 words with a 100 ms pause each keep the job busy for about 6 s, long enough for the
		// toggle and stop to reach it while it runs.
		String jobId = submit(serial(nwContext, "w ".repeat(60), 100));
		// The manager is started before processJob(true) hands the job over and stopped in
		// finally, so the shared manager is left idle for other tests.
		MANAGER.start();
		try {
			SCHEDULER.processJob(true);
			awaitRunning(jobId);

			OPERATOR.toggleVerboseLogging(nwContext, jobId);
			// A job running on the executor is not ended at once: stop returns STOPPING, and the
			// job reaches STOPPED only when it next checks its status.
			assertEquals(BatchJobStatus.STOPPING, OPERATOR.stop(nwContext, jobId).getStatus());

			BatchJobContext stopped = awaitStatus(jobId, BatchJobStatus.STOPPED);
			assertTrue(stopped.getSummary().startsWith("Stopped after "), stopped.getSummary());
			// The job's own context, stored last, carries the flag the manager handed on.
			assertTrue(stopped.isVerboseLogLevel());
			// Once the job has ended, the manager no longer tracks its unique id.
			assertFalse(MANAGER.getJobIds().contains(stopped.getUniqueId()));
		} finally {
			MANAGER.stop();
		}
	}

	@Test
	void waitForJobsReturnsAtTheStatusesAndTimesOutWithTheJobsDetails() throws Exception {
		String jobId = submit(serial(nwContext, "wait for me", 0));
		List<Set<BatchJobDetails>> polls = new ArrayList<>();
		// processJob(true) hands the job off; waitForJobs then polls storage once a second until
		// the job ends or 10 s pass.
		SCHEDULER.processJob(true);

		Set<BatchJobContext> ended = OPERATOR.waitForJobs(nwContext, new BatchJobWaitConfiguration(Duration.ofSeconds(10))
				.waitForJobToEnd(jobId).setPollInterval(Duration.ofSeconds(1)).setJobContextSetConsumer(polls::add));
		assertEquals(BatchJobStatus.SUCCESS, ended.iterator().next().getStatus());
		// Each poll's job details go to polls; the last set shows the final status as its label.
		assertEquals("Success", polls.get(polls.size() - 1).iterator().next().getStatus());

		// Zone elsewhere is not served here, so the job stays SUBMITTED, and waiting 2 s for
		// SUCCESS times out with each awaited job's expected and actual status in the exception.
		String waiting = submit(serial(nwContext, "never picked", 0).setZone("elsewhere"));
		BatchJobWaitTimeoutException timeout = assertThrows(BatchJobWaitTimeoutException.class,
				() -> OPERATOR.waitForJobs(nwContext, new BatchJobWaitConfiguration(Duration.ofSeconds(2))
						.waitForJobStatus(waiting, BatchJobStatus.SUCCESS).setPollInterval(Duration.ofSeconds(1))));
		BatchJobDetails details = timeout.getJobDetails().iterator().next();
		assertEquals(waiting, details.getJobId());
		assertEquals("Submitted", details.getStatus());
		assertEquals("Timed out after PT2S waiting for batch jobs: {JobId: " + waiting
				+ ", Expected Status: [Success], Actual Status: Submitted}", timeout.getMessage());
	}

	/**
	 * Returns the newest status history entry of a stored job; an empty history would throw
	 * IndexOutOfBoundsException.
	 */
	private static BatchJobStatusHistory lastHistory(String jobId) throws Exception {
		List<BatchJobStatusHistory> history = job(jobId).getJobStatusHistory();
		return history.get(history.size() - 1);
	}
}
