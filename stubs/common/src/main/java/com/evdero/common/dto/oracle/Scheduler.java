package com.evdero.common.dto.oracle;

// Stand-in for the host application's API: the objects of the database's job scheduler.

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class Scheduler {

  private List<Job> jobs;
  private List<Schedule> schedules;
  private List<Program> programs;
  private List<Window> windows;
  private List<WindowGroup> windowGroups;
  private List<ResourcePlan> resourcePlans;
  private List<JobClass> jobClasses;
  private List<Chain> chains;
  /** The procedures of the scheduler package the user may call. */
  private List<String> procedures;

  @Data
  public static class Job {

    private String owner;
    private String jobName;
    private String programName;
    private String jobType;
    private String jobAction;
    private String scheduleName;
    private Timestamp startDate;
    private String repeatInterval;
    private Timestamp lastStartDate;
    private String lastRunDuration;
    private Timestamp nextRunDate;
    private Timestamp endDate;
    private String jobClass;
    private boolean enabled;
    private String state;
    private String comments;
  }

  @Data
  public static class Schedule {

    private String owner;
    private String scheduleName;
    private String scheduleType;
    private Timestamp startDate;
    private String repeatInterval;
    private Timestamp endDate;
    private String comments;
  }

  @Data
  public static class Program {

    private String owner;
    private String programName;
    private String programType;
    private String programAction;
    private boolean enabled;
    private String comments;
  }

  @Data
  public static class Window {

    private String windowName;
    private String resourcePlan;
    private String scheduleName;
    private String scheduleType;
    private Timestamp startDate;
    private String repeatInterval;
    private Timestamp endDate;
    private String duration;
    private Timestamp lastStartDate;
    private Timestamp nextStartDate;
    private boolean enabled;
    private String comments;
  }

  /** A group of windows; groups with the same name, comment and state are equal. */
  @Data
  @EqualsAndHashCode(exclude = "members")
  public static class WindowGroup {

    private String windowGroupName;
    private boolean enabled;
    private String comments;
    private List<String> members = new ArrayList<>();
  }

  @Data
  public static class ResourcePlan {

    private long planId;
    private String planName;
    private String comments;
  }

  @Data
  public static class JobClass {

    private String jobClassName;
    private String loggingLevel;
    private long logHistory;
    private String comments;
  }

  @Data
  public static class Chain {

    private String owner;
    private String chainName;
    private boolean enabled;
    private int numberOfRules;
    private int numberOfSteps;
    private String comments;
    private List<ChainStep> steps = new ArrayList<>();
  }

  @Data
  public static class ChainStep {

    private String owner;
    private String chainName;
    private String stepName;
    private String programOwner;
    private String programName;
    private String stepType;
    private boolean skip;
    private boolean pause;
    private boolean restartOnFailure;
    private boolean restartOnRecovery;
  }
}
