package com.evdero.web.base;

// Stand-in for the host application's web back end: runs worker jobs by name on one session, as
// the start's "call" command does. Arguments are JSON (a text that is not JSON is taken as a
// string); "@" stands for the previous step's data and "@/pointer" for a part of it, e.g.
// "@/rsId". Where a job takes a session id and none is given, the session's id is used. A name
// the worker lacks is looked up on the worker's dialect (the adapter services the host uses).

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class JobRunner {

  public static final ObjectMapper MAPPER = createMapper();

  private JobRunner() {
  }

  /**
   * Connects, runs each step (a job name and its arguments) and disconnects; returns the connect
   * answer followed by each step's answer, stopping after a failed connect or at a step that
   * throws (its answer is then {"error": ...}).
   */
  public static List<JsonNode> run(AbstractWorker worker, DbCfg dbCfg, List<List<String>> steps) {

    List<JsonNode> answers = new ArrayList<>();
    Result<String> connected = worker.connect(dbCfg);
    answers.add(MAPPER.valueToTree(connected));
    if (connected.getCode() != 200) {
      return answers;
    }
    String sessionId = connected.getData();
    JsonNode previous = answers.getFirst().path("data");
    try {
      for (List<String> step : steps) {
        Object answer;
        try {
          answer = call(worker, dbCfg, sessionId, previous, step.getFirst(), step.subList(1, step.size()));
        } catch (RuntimeException e) {
          answers.add(MAPPER.createObjectNode().put("error", step.getFirst() + ": " + e));
          break;
        }
        answers.add(MAPPER.valueToTree(answer));
        previous = answer instanceof Result<?> ? answers.getLast().path("data") : answers.getLast();
        if (answer instanceof Result<?> r && r.getCode() == 200 && step.getFirst().endsWith("connect")
                && r.getData() instanceof String id) {
          sessionId = id;
        }
      }
    } finally {
      worker.disconnect(sessionId, true, null);
    }
    return answers;
  }

  /** Runs one job on the worker, or else on its dialect, converting the arguments to its parameter types. */
  public static Object call(AbstractWorker worker, DbCfg dbCfg, String sessionId, JsonNode previous, String name,
          List<String> args) {

    Candidate c = Stream.of(AbstractWorker.class.getDeclaredMethods(), AbstractAdapter.class.getDeclaredMethods())
            .flatMap(Stream::of)
            .filter(m -> m.getName().equals(name) && !Modifier.isPrivate(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()))
            .map(m -> Candidate.of(m, args.size()))
            .filter(x -> x != null)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No job " + name + " taking " + args.size() + " arguments"));
    Type[] types = c.method.getGenericParameterTypes();
    Object[] values = new Object[types.length];
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == DbCfg.class) {
        values[i] = dbCfg;
      } else if (i == c.sessionIndex) {
        values[i] = sessionId;
      } else {
        values[i] = MAPPER.convertValue(node(args.get(next++), previous), MAPPER.constructType(types[i]));
      }
    }
    try {
      c.method.setAccessible(true);
      return c.method.invoke(c.method.getDeclaringClass() == AbstractWorker.class ? worker : worker.adapter, values);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JsonNode node(String arg, JsonNode previous) {

    if (arg.equals("@") || arg.startsWith("@/")) {
      return previous.at(arg.substring(1));
    }
    try {
      return MAPPER.readTree(arg);
    } catch (IOException e) {
      return TextNode.valueOf(arg);
    }
  }

  /** A job whose parameters, less the connection configuration, take the given arguments. */
  private record Candidate(Method method, int sessionIndex) {

    static Candidate of(Method m, int argCount) {

      Class<?>[] types = m.getParameterTypes();
      long open = Stream.of(types).filter(t -> t != DbCfg.class).count();
      if (open == argCount) {
        return new Candidate(m, -1);
      }
      for (int i = 0; i < types.length; i++) {
        if (types[i] != DbCfg.class) {
          return open == argCount + 1 && types[i] == String.class ? new Candidate(m, i) : null;
        }
      }
      return null;
    }
  }

  private static ObjectMapper createMapper() {

    SimpleModule module = new SimpleModule();
    module.addDeserializer(SqlWrapper.class, new JsonDeserializer<>() {

      @Override
      public SqlWrapper deserialize(JsonParser p, DeserializationContext ctx) throws IOException {

        JsonNode n = p.readValueAsTree();
        if (n.isTextual()) {
          return new SqlWrapper(n.asText());
        }
        SqlWrapper w = new SqlWrapper(n.path("sql").asText());
        if (n.has("inParams")) {
          w.setInParams(ctx.readTreeAsValue(n.get("inParams"), ctx.getTypeFactory().constructCollectionType(List.class, Object.class)));
        }
        w.setAutoCommit(n.path("autoCommit").asBoolean(false));
        w.setRemember(n.path("remember").asBoolean(true));
        return w;
      }
    });
    module.addSerializer(InputStream.class, new JsonSerializer<>() {

      @Override
      public void serialize(InputStream in, JsonGenerator gen, SerializerProvider provider) throws IOException {

        gen.writeString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    });
    module.setMixInAnnotation(SqlWrapper.class, SqlWrapperView.class);
    return new ObjectMapper().registerModule(module)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
  }

  /** Leaves the parser's object tree out of a printed SqlWrapper. */
  private abstract static class SqlWrapperView {

    @JsonIgnore
    abstract Object getStatement();

    @JsonIgnore
    abstract Object getDefaultTable();

    @JsonIgnore
    abstract Object getSelectItems();
  }
}
