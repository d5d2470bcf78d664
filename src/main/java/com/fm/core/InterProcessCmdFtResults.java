/*
 * Carries commands between the server and the player process as JSON and keeps each one's outcome.
 * InterProcessCmdFtResultsFactory builds a command with its type, its params and a CREATED stamp,
 * and the setters later record cmdResult, the error text and a new state stamp. Lists travel
 * inside a {"commands": [...]} wrapper, which convertCommandsToJsonObject writes and
 * convertJsonObjectToCommands reads. Each element goes through CmdDeserializer, so cmdParams comes
 * back as the class its type names rather than as a generic map.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fm.core.enums.InterProcessCommandResult;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.utils.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One command for the player process and, once run, its outcome. In JSON the params sit under
 * "cmdParams" and are read back as the class their command type names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"commandType", "cmdParams", "cmdResult", "errorWhenCmdResultIsNotDone", "cmdStateFtTime"})
@JsonDeserialize(using = InterProcessCmdFtResults.CmdDeserializer.class)
public class InterProcessCmdFtResults implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = InterProcessCmdFtResults.class.getName();

	/**
	 * The key of the command list in the JSON both sides exchange.
	 */
	public static final String KEY_COMMANDS = "commands";

	// Decides which class cmdParams is read as when the command is read back.
	@JsonProperty
	private InterProcessCommandType commandType;
	/**
	 * Null for the types without params.
	 */
	@JsonProperty
	private Object cmdParams;
	// Null until setCmdResult is called, so an unanswered command shows null here and in
	// collectCmdTypesToDebug.
	@JsonProperty
	private InterProcessCommandResult cmdResult;
	@JsonProperty
	private String errorWhenCmdResultIsNotDone;
	@JsonProperty
	private InterProcessCmdStateFtTime cmdStateFtTime;

	// Used only by CmdDeserializer, which fills the fields itself.
	private InterProcessCmdFtResults() {
	}

	// cmdResult and the error text start null and are set later through the setters.
	public InterProcessCmdFtResults(InterProcessCommandType commandType, Object cmdParams,
			InterProcessCmdStateFtTime cmdStateFtTime) {
		this.commandType = commandType;
		this.cmdParams = cmdParams;
		this.cmdStateFtTime = cmdStateFtTime;
	}

	public InterProcessCommandType getCommandType() {
		return commandType;
	}

	public Object getCmdParams() {
		return cmdParams;
	}

	public void setCmdResult(InterProcessCommandResult cmdResult) {
		this.cmdResult = cmdResult;
	}

	public void setErrorWhenCmdResultIsNotDone(String errorWhenCmdResultIsNotDone) {
		this.errorWhenCmdResultIsNotDone = errorWhenCmdResultIsNotDone;
	}

	public InterProcessCmdStateFtTime getCmdStateFtTime() {
		return cmdStateFtTime;
	}

	public void setCmdStateFtTime(InterProcessCmdStateFtTime cmdStateFtTime) {
		this.cmdStateFtTime = cmdStateFtTime;
	}

	/**
	 * Reads {"commands": [...]}; an absent or null list gives an empty one.
	 */
	public static List<InterProcessCmdFtResults> convertJsonObjectToCommands(ObjectMapper mapper, JSONObject jsonObject)
			throws Throwable {
		// Always returns a new, modifiable list, even when the input has no commands.
		List<InterProcessCmdFtResults> result = new ArrayList<>();
		if (jsonObject.has(KEY_COMMANDS) && !jsonObject.isNull(KEY_COMMANDS)) {
			// The array is turned back into text and parsed by the mapper, so each element passes
			// through CmdDeserializer.
			String commandsAsStr = jsonObject.getJSONArray(KEY_COMMANDS).toString();
			result.addAll(Arrays.asList(mapper.readValue(commandsAsStr, InterProcessCmdFtResults[].class)));
		}
		return result;
	}

	/**
	 * Writes {"commands": [...]}, the form convertJsonObjectToCommands reads; null gives an empty list.
	 */
	public static JSONObject convertCommandsToJsonObject(ObjectMapper mapper, List<InterProcessCmdFtResults> commands)
			throws Throwable {
		Map<String, Object> holder = new LinkedHashMap<>();
		// Null becomes an empty list, so the key is always written and the reader gets an empty
		// list instead of nothing.
		holder.put(KEY_COMMANDS, commands == null ? new ArrayList<InterProcessCmdFtResults>() : commands);
		return JsonUtils.getInstance().convertToJsonObject(mapper, holder);
	}

	public static StringBuilder collectCmdTypesToDebug(List<InterProcessCmdFtResults> commands) {
		StringBuilder sb = new StringBuilder();
		if (commands != null) {
			for (InterProcessCmdFtResults command : commands) {
				// Each command gives one line: its type, then "; result = " and its result, which
				// reads null until set. A null list gives an empty builder.
				sb.append(command.commandType).append("; result = ").append(command.cmdResult).append("\n");
			}
		}
		return sb;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		InterProcessCmdFtResults that = (InterProcessCmdFtResults) o;
		// cmdParams is compared with its own class's equals, which each params class here defines
		// over all its fields.
		return commandType == that.commandType
				&& Objects.equals(cmdParams, that.cmdParams)
				&& cmdResult == that.cmdResult
				&& Objects.equals(errorWhenCmdResultIsNotDone, that.errorWhenCmdResultIsNotDone)
				&& Objects.equals(cmdStateFtTime, that.cmdStateFtTime);
	}

	@Override
	public int hashCode() {
		return Objects.hash(commandType, cmdParams, cmdResult, errorWhenCmdResultIsNotDone, cmdStateFtTime);
	}

	/**
	 * The params' class is known only from "commandType", which may come after "cmdParams", so the
	 * whole command is read as a tree first. Params of a type that has none are ignored.
	 */
	public static class CmdDeserializer extends StdDeserializer<InterProcessCmdFtResults> {

		private static final long serialVersionUID = 1L;

		public CmdDeserializer() {
			super(InterProcessCmdFtResults.class);
		}

		@Override
		public InterProcessCmdFtResults deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			JsonNode node = ctxt.readTree(parser);

			InterProcessCmdFtResults result = new InterProcessCmdFtResults();
			// Fields are read one by one from the tree, so keys not named here are skipped, as
			// ignoreUnknown promises.
			result.commandType = readField(ctxt, node, "commandType", InterProcessCommandType.class);
			result.cmdResult = readField(ctxt, node, "cmdResult", InterProcessCommandResult.class);
			result.errorWhenCmdResultIsNotDone = readField(ctxt, node, "errorWhenCmdResultIsNotDone", String.class);
			result.cmdStateFtTime = readField(ctxt, node, "cmdStateFtTime", InterProcessCmdStateFtTime.class);
			// A type whose params class is null leaves cmdParams null even if the JSON carries
			// params; a missing commandType does the same.
			if (result.commandType != null && result.commandType.getCmdParamsClass() != null) {
				result.cmdParams = readField(ctxt, node, "cmdParams", result.commandType.getCmdParamsClass());
			}
			return result;
		}

		private static <T> T readField(DeserializationContext ctxt, JsonNode node, String name, Class<T> cls)
				throws IOException {
			JsonNode value = node.get(name);
			// A missing key and an explicit JSON null both give Java null, so an unanswered
			// command reads back with a null result and null error.
			if (value == null || value.isNull()) {
				return null;
			}
			// readTreeAsValue uses the context's own configuration, so nested types are read just
			// as the mapper would read them.
			return ctxt.readTreeAsValue(value, cls);
		}
	}
}
