package com.meltalia.flow.flowlet.runner;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActorFactory;

import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.StreamsConfiguratorImpl;
import com.meltalia.flow.flowlet.runner.actors.FlowletDriver;
import com.meltalia.flow.flowlet.runner.actors.ProcessorFactory;
import com.google.common.collect.Maps;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simpleton factory creation of a flowlet. A reference to the
 * flowlet is returned. The reference also has references of
 * the various process that are part of the flowlet once created.
 */
public final class FlowletRunnerFactory {

  /**
   * Used for every error in this factory. Callers only see a null FlowletRef, so this log is where
   * the cause shows up.
   */
  private final static Logger Log = LoggerFactory.getLogger(FlowletRunnerFactory.class);

  /**
   * This static field is never assigned. getSystem declares a local with the same name that hides
   * it.
   */
  private static ActorSystem system = null;
  /**
   * Lock for getSystem, so that count, actorRefMap and actorsMap change together as one step.
   */
  private static Object systemsLock = new Object();

  /**
   * Suffix used to name actor systems. It only grows, and every new system takes the next number,
   * e.g. "Actor0", then "Actor1".
   */
  private static int count = 0 ;
  // Maps ActorSystem names to ActorSystems.
  private static Map<String, ActorSystem> actorsMap = Maps.newConcurrentMap();
  // Maps flow names to ActorSystem names.
  private static Map<String, String> actorRefMap = Maps.newConcurrentMap();

  /**
   * Get actor system for the supplied flow name.
   */
  public static ActorSystem getSystem(final String name) {
    // A flow name is mapped to a system name and that name to the system, so every flowlet of one
    // flow shares one ActorSystem.
    ActorSystem system;
    synchronized (systemsLock) {
      if (actorRefMap.containsKey(name)) {
        String actorSys = actorRefMap.get(name);
        if (actorsMap.containsKey(actorSys)) {
          system = actorsMap.get(actorSys);
        } else {
          // The flow is known but its system was removed. A new system is created under a new
          // name, but actorRefMap still points at the old name, so every later call for this flow
          // creates yet another system.
          actorSys = "Actor" + count;
          count = count + 1;
          system = ActorSystem.create(actorSys);
          actorsMap.put(actorSys, system);
        }
      } else {
        final String actorSys = "Actor" + count;
        count = count + 1;
        actorRefMap.put(name, actorSys);
        // Only a flow seen for the first time gets the settings from "akka-actor.cfg". The branch
        // above uses the default settings.
        Config config = ConfigFactory.load("akka-actor.cfg");
        system = ActorSystem.create(actorSys, config);
        actorsMap.put(actorSys, system);
      }
      return system;
    }
  }

  /**
   * Under the lock of getSystem, so both maps change together. An unknown flow name does nothing.
   */
  public static void shutdownSystem(final String name) {
    synchronized (systemsLock) {
      if (actorRefMap.containsKey(name)) {
        String actorSys = actorRefMap.get(name);
        if (actorsMap.containsKey(actorSys)) {
          actorsMap.get(actorSys).shutdown();
          actorRefMap.remove(name);
          actorsMap.remove(actorSys);
        }
      }
    }
  }

  /**
   * Creates a reference to the flowlet supplied. This reference contains actor references to other supporting
   * actors associated with the flowlet. The flowlet reference is stored in the <code>FlowletRef</code> class.
   *
   * @param flowlet instance of {@link Flowlet}
   * @param cxt {@link FlowletExecutionContext}
   *
   * @return {@link FlowletRef} containing references of all components of the flowlet.
   */
  public static FlowletRef createFlowletReference(final Flowlet flowlet,
                                                  final FlowletExecutionContext cxt) {
    // primary actor name
    String name = cxt.getFlowId();
    // The system is fetched, and created on first use, before configuration is checked. A
    // configure failure below still leaves that system registered.
    ActorSystem system = FlowletRunnerFactory.getSystem(name);

    // Let's check if the configuration is still good.
    final StreamsConfigurator streams = new StreamsConfiguratorImpl();
    // The flowlet is configured again here, and the captured streams give the OCP and the flowlet
    // actor their stream setup. A failure returns null and no actors are created.
    try {
      flowlet.configure(streams);
    } catch(Exception e) {
      Log.error("Issue found during configuration of flowlet {}.", cxt.getFlowletId(), e);
      return null;
    }

    // The OCP is created first, because each flowlet actor needs ocpRef when it is built.
    final ActorRef ocpRef = system.actorOf(new Props(new UntypedActorFactory() {
      @Override
      public Actor create() {
        return ProcessorFactory.create(cxt, (StreamsConfigurationAccessor) streams);
      }
    }));

    // Compute is checked first, then sink, then source, so a class implementing more than one kind
    // runs as the first match. A flowlet of none of these kinds leaves this null, and the method
    // returns null with the OCP actor still running.
    ActorRef flowletActor = null;
    if (ComputeFlowlet.class.isAssignableFrom(flowlet.getClass())) {
      flowletActor = system.actorOf(new Props(new UntypedActorFactory() {
        @Override
        public Actor create() {
          return ProcessorFactory.create(cxt, (ComputeFlowlet)flowlet, ocpRef,
                                         (StreamsConfigurationAccessor) streams);
        }
      }));
    } else if(SinkFlowlet.class.isAssignableFrom(flowlet.getClass())) {
      flowletActor = system.actorOf(new Props(new UntypedActorFactory() {
        @Override
        public Actor create() {
          return ProcessorFactory.create(cxt, (SinkFlowlet)flowlet,
            ocpRef, (StreamsConfigurationAccessor) streams);
        }
      }));
    } else if (SourceFlowlet.class.isAssignableFrom(flowlet.getClass())) {
      flowletActor = system.actorOf(new Props(new UntypedActorFactory() {
        @Override
        public Actor create() {
          return ProcessorFactory.create(cxt, (SourceFlowlet)flowlet, ocpRef,
            (StreamsConfigurationAccessor) streams);
        }
      }));
    }

    if (flowletActor != null && ocpRef != null) {
      Log.info("Flowlet name {}, Actor Ref name {}", cxt.getFlowletId(), flowletActor.toString());
      // Now let's create the driver.
      FlowletDriver driver = ProcessorFactory.create(cxt, flowletActor, (StreamsConfigurationAccessor) streams);

      // fill in the name and actors reference.
      FlowletRef ref = FlowletRef.create(cxt.getFlowletId(), driver, flowletActor, ocpRef);

      // return the reference to the flowlet.
      return ref;
    }

    // something went wrong couldn't get flowlet reference.
    return null;
  }
}
