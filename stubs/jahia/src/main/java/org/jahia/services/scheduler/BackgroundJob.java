// Stand-in for the host CMS API: base of background jobs (quartz 1.8) run by the host scheduler.
package org.jahia.services.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class BackgroundJob implements Job {

    private static final AtomicLong COUNTER = new AtomicLong();

    public static JobDetail createJahiaJob(String description, Class<? extends BackgroundJob> jobClass) {
        JobDetail jobDetail = new JobDetail("BackgroundJob-" + COUNTER.incrementAndGet(), jobClass.getSimpleName(), jobClass);
        jobDetail.setDescription(description);
        return jobDetail;
    }

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            executeJahiaJob(jobExecutionContext);
        } catch (JobExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

    public abstract void executeJahiaJob(JobExecutionContext jobExecutionContext) throws Exception;
}
