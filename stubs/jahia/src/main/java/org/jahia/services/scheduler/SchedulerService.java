// Stand-in for the host CMS API: scheduler; jobs scheduled at end of request are kept until runJobsAtEndOfRequest.
package org.jahia.services.scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;

public class SchedulerService {

    private static final List<JobDetail> PENDING = new ArrayList<JobDetail>();

    /**
     * useRamScheduler is ignored, and the job waits in a static list until runJobsAtEndOfRequest
     * runs it on the calling thread; no Quartz scheduler is involved as it is in the host.
     */
    public void scheduleJobAtEndOfRequest(JobDetail jobDetail, boolean useRamScheduler) {
        synchronized (PENDING) {
            PENDING.add(jobDetail);
        }
    }

    public static int runJobsAtEndOfRequest() throws Exception {
        List<JobDetail> jobs;
        synchronized (PENDING) {
            jobs = new ArrayList<JobDetail>(PENDING);
            PENDING.clear();
        }
        for (JobDetail jobDetail : jobs) {
            Job job = (Job) jobDetail.getJobClass().newInstance();
            Date now = new Date();
            SimpleTrigger trigger = new SimpleTrigger(jobDetail.getName() + "-trigger", jobDetail.getGroup());
            job.execute(new JobExecutionContext(null,
                    new TriggerFiredBundle(jobDetail, trigger, null, false, now, now, null, null), job));
        }
        return jobs.size();
    }
}
