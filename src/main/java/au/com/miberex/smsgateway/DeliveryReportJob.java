/*
 * Runs the delivery report flush on a background thread when the scheduled job fires.
 */
package au.com.miberex.smsgateway;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class DeliveryReportJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters)
    {
        // onStartJob runs on the main thread, so the network work moves to a thread and true tells
        // the scheduler the job continues.
        new Thread(() -> {
            DeliveryReportWorker.runNow(this);
            // No reschedule is requested because runNow calls DeliveryReportWorker.schedule
            // itself.
            jobFinished(parameters, false);
        }, "ExampleReportJob").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
