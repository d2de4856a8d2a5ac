/*
 * Serves one client connection: it reads TDS messages from the socket, answers the pre-login and
 * the login on its own thread, then passes each SQL batch or RPC to the server's executor, waiting
 * for the previous request before submitting the next. Reading continues meanwhile, so an
 * attention can reach the running statement through the shared lock. Batch text and RPC statements
 * go through the translator and run on the connection's own H2 session, with RPC parameters
 * decoded to Java values and bound by name. Handles from sp_prepare and sp_prepexec stay in a
 * per-connection map until sp_unprepare.
 */
package synapse.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for an Azure Synapse server (TDS over an embedded H2 database): one client
 * connection. It answers the pre-login (no encryption) and the login, then runs each SQL batch and RPC
 * request on its own H2 session, on a worker thread, while this thread keeps reading the socket so that an
 * attention (the driver's cancel on a query timeout) cancels the running H2 statement.
 */
final class TdsSession implements Runnable {

	private static final int SQL_BATCH = 0x01;
	private static final int RPC = 0x03;
	private static final int ATTENTION = 0x06;
	private static final int LOGIN7 = 0x10;
	private static final int PRE_LOGIN = 0x12;

	private static final int SP_EXECUTESQL = 10;
	private static final int SP_PREPARE = 11;
	private static final int SP_EXECUTE = 12;
	private static final int SP_PREPEXEC = 13;
	private static final int SP_UNPREPARE = 15;

	private static final long DAYS_FROM_0001 = LocalDate.of(1, 1, 1).toEpochDay();
	private static final long DAYS_FROM_1900 = LocalDate.of(1900, 1, 1).toEpochDay();
	private static final Charset CP1252 = Charset.forName("windows-1252");

	private static final Pattern USE = Pattern.compile("(?is)use\\s+(\\[([^\\]]+)\\]|\"([^\"]+)\"|(\\S+?))\\s*;?");
	private static final Pattern SESSION_OPTION = Pattern.compile("(?is)(set\\s+|if\\s+@@trancount\\b).*");
	private static final Pattern EXEC = Pattern
			.compile("(?is)exec(?:ute)?\\s+(?:@\\w+\\s*=\\s*)?(?:[\\w\\[\\]\"]+\\.)*\\[?\"?(\\w+)\\]?\"?\\s*(.*?)\\s*;?");
	private static final Pattern PARAMETER_NAME = Pattern.compile("@\\w+");
	private static final Pattern OUTER_JOIN = Pattern.compile("(?i)\\b(left|right|full)\\s+(outer\\s+)?join\\b");

	/** A statement prepared with {@code sp_prepare} or {@code sp_prepexec}. */
	private static final class Prepared {

		final String declarations;
		final String statement;

		Prepared(final String declarations, final String statement) {
			this.declarations = declarations;
			this.statement = statement;
		}

	}

	/** An RPC parameter. */
	private static final class Parameter {

		final String name;
		final Object value;

		Parameter(final String name, final Object value) {
			this.name = name;
			this.value = value;
		}

	}

	/** An error sent to the client as an ERROR token. */
	private static final class ServerError extends Exception {

		private static final long serialVersionUID = 1L;

		final int number;

		ServerError(final int number, final String message) {
			super(message);
			this.number = number;
		}

	}

	private final SynapseStandIn server;
	private final Socket socket;
	/** The prepared statements by handle; the requests of a connection are served one after the other. */
	private final Map<Integer, Prepared> prepared = new HashMap<>();
	private final Object lock = new Object();
	private DataInputStream in;
	private OutputStream out;
	private Connection h2;
	private int packetSize = 4096;
	private int nextHandle = 1;
	/** Whether a request is being served; guarded by {@link #lock}. */
	private boolean running;
	/** Whether an attention came for the running request; guarded by {@link #lock}. */
	private boolean attention;
	/** The H2 statement being run; guarded by {@link #lock}. */
	private PreparedStatement current;

	TdsSession(final SynapseStandIn server, final Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			this.in = new DataInputStream(this.socket.getInputStream());
			this.out = this.socket.getOutputStream();
			final int[] type = new int[1];
			byte[] message = readMessage(type);
			if (message != null && type[0] == PRE_LOGIN) {
				preLogin();
				message = readMessage(type);
			}
			if (message == null || type[0] != LOGIN7 || !login(message)) {
				return;
			}
			Future<?> previous = null;
			while ((message = readMessage(type)) != null) {
				if (type[0] == ATTENTION) {
					attention();
					continue;
				}
				if (previous != null) {
					previous.get();
				}
				synchronized (this.lock) {
					this.running = true;
				}
				final byte[] request = message;
				final int requestType = type[0];
				previous = this.server.executor().submit(() -> serve(requestType, request));
			}
		} catch (IOException | ExecutionException e) {
			// The client went away.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			close();
		}
	}

	/** Closes the socket and the H2 session, cancelling a running statement. */
	void close() {
		synchronized (this.lock) {
			cancelCurrent();
		}
		try {
			this.socket.close();
			if (this.h2 != null) {
				this.h2.close();
			}
		} catch (IOException | SQLException e) {
			// Closing anyway.
		}
		this.server.closed(this);
	}

	/** Reads one message: its packets up to the one marked last; null at the end of the stream. */
	private byte[] readMessage(final int[] type) throws IOException {
		final ByteArrayOutputStream message = new ByteArrayOutputStream();
		final byte[] header = new byte[8];
		while (true) {
			try {
				this.in.readFully(header);
			} catch (EOFException e) {
				return null;
			}
			type[0] = header[0] & 0xFF;
			final int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			final byte[] data = new byte[length - 8];
			this.in.readFully(data);
			message.write(data);
			if ((header[1] & 0x01) != 0) {
				return message.toByteArray();
			}
		}
	}

	/** Answers the pre-login: version 12, encryption not supported, no MARS. */
	private void preLogin() throws IOException {
		final TdsResponse response = new TdsResponse(this.out, this.packetSize);
		// The encryption option is answered as not supported, so only clients that connect with
		// encrypt=false get through; Azure SQL and Synapse servers instead require encrypted
		// connections.
		final int[][] options = { { 0, 6 }, { 1, 1 }, { 2, 1 }, { 3, 0 }, { 4, 1 } };
		int offset = options.length * 5 + 1;
		for (final int[] option : options) {
			response.writeByte(option[0]);
			response.writeByte(offset >>> 8);
			response.writeByte(offset);
			response.writeByte(option[1] >>> 8);
			response.writeByte(option[1]);
			offset += option[1];
		}
		response.writeByte(0xFF);
		final String[] version = SynapseStandIn.VERSION.split("\\.");
		response.writeByte(Integer.parseInt(version[0]));
		response.writeByte(Integer.parseInt(version[1]));
		final int build = Integer.parseInt(version[2]);
		response.writeByte(build >>> 8);
		response.writeByte(build);
		response.writeShort(0);
		// ENCRYPT_NOT_SUP
		response.writeByte(2);
		response.writeByte(0);
		// MARS is reported as off, even when the client asks for it, whereas SQL Server can grant
		// it.
		response.writeByte(0);
		response.end();
	}

	/** Answers the login; any user and password are accepted, a database other than this one is refused. */
	private boolean login(final byte[] login) throws IOException {
		// The user name and password in the login record are never read, so every login succeeds
		// as long as the database matches; SQL Server checks the credentials.
		final int requestedPacketSize = readInt(login, 8);
		final String database = loginString(login, 68);
		final TdsResponse response = new TdsResponse(this.out, this.packetSize);
		if (!database.isEmpty() && !database.equalsIgnoreCase(this.server.database())) {
			response.writeMessage(4060, 11,
					"Cannot open database \"" + database + "\" requested by the login. The login failed.");
			response.writeDone(TdsResponse.DONE, TdsResponse.DONE_ERROR, 0);
			response.end();
			return false;
		}
		try {
			this.h2 = this.server.openH2();
		} catch (SQLException e) {
			response.writeMessage(4060, 11, "Cannot open database: " + e.getMessage());
			response.writeDone(TdsResponse.DONE, TdsResponse.DONE_ERROR, 0);
			response.end();
			return false;
		}
		this.packetSize = requestedPacketSize == 0 ? 4096 : Math.max(512, Math.min(32767, requestedPacketSize));
		response.writeEnvChange(1, this.server.database(), "master");
		response.writeMessage(5701, 0, "Changed database context to '" + this.server.database() + "'.");
		response.writeCollationChange();
		response.writeEnvChange(2, "us_english", "");
		response.writeByte(0xAD);
		final String program = "Microsoft SQL Server";
		response.writeShort(1 + 4 + 1 + program.length() * 2 + 4);
		response.writeByte(1);
		response.writeBytes(new byte[] { 0x74, 0x00, 0x00, 0x04 });
		response.writeBVarchar(program);
		final String[] version = SynapseStandIn.VERSION.split("\\.");
		response.writeByte(Integer.parseInt(version[0]));
		response.writeByte(Integer.parseInt(version[1]));
		final int build = Integer.parseInt(version[2]);
		response.writeByte(build >>> 8);
		response.writeByte(build);
		response.writeEnvChange(4, Integer.toString(this.packetSize), "4096");
		response.writeDone(TdsResponse.DONE, TdsResponse.DONE_FINAL, 0);
		response.end();
		return true;
	}

	private static String loginString(final byte[] login, final int field) {
		final int offset = readShort(login, field);
		final int length = readShort(login, field + 2);
		return new String(login, offset, length * 2, StandardCharsets.UTF_16LE);
	}

	/** Handles an attention: cancels the running statement, or acknowledges at once when nothing runs. */
	private void attention() throws IOException {
		synchronized (this.lock) {
			if (this.running) {
				this.attention = true;
				cancelCurrent();
			} else {
				final TdsResponse response = new TdsResponse(this.out, this.packetSize);
				response.writeDone(TdsResponse.DONE, TdsResponse.DONE_ATTN, 0);
				response.end();
			}
		}
	}

	private void cancelCurrent() {
		if (this.current != null) {
			try {
				this.current.cancel();
			} catch (SQLException e) {
				// The statement has ended.
			}
		}
	}

	/** Serves one request on a worker thread; the attention acknowledgement follows the response if one came. */
	private void serve(final int type, final byte[] request) {
		final TdsResponse response = new TdsResponse(this.out, this.packetSize);
		try {
			try {
				if (type == SQL_BATCH) {
					batch(response, new String(request, headersLength(request), request.length - headersLength(request),
							StandardCharsets.UTF_16LE));
				} else if (type == RPC) {
					rpc(response, request);
				} else {
					throw new ServerError(50000, "Unsupported TDS request type " + type);
				}
			} catch (ServerError e) {
				if (!attentionCame()) {
					// Every error goes out at severity 16, while SQL Server's severity depends on
					// the error, for example 15 for a syntax error.
					response.writeMessage(e.number, 16, e.getMessage());
					response.writeDone(type == RPC ? TdsResponse.DONE_PROC : TdsResponse.DONE, TdsResponse.DONE_ERROR, 0);
				}
			} catch (RuntimeException e) {
				if (!attentionCame()) {
					response.writeMessage(50000, 16, e.toString());
					response.writeDone(type == RPC ? TdsResponse.DONE_PROC : TdsResponse.DONE, TdsResponse.DONE_ERROR, 0);
				}
			}
			synchronized (this.lock) {
				this.running = false;
				this.current = null;
				if (this.attention) {
					// The response ends, then the acknowledgement follows as a message of its own.
					this.attention = false;
					response.writeDone(TdsResponse.DONE, TdsResponse.DONE_FINAL, 0);
					response.end();
					final TdsResponse acknowledgement = new TdsResponse(this.out, this.packetSize);
					acknowledgement.writeDone(TdsResponse.DONE, TdsResponse.DONE_ATTN, 0);
					acknowledgement.end();
				} else {
					response.end();
				}
			}
		} catch (IOException e) {
			close();
		}
	}

	private boolean attentionCame() {
		synchronized (this.lock) {
			return this.attention;
		}
	}

	private static int headersLength(final byte[] request) {
		return readInt(request, 0);
	}

	/** Runs an SQL batch: its statements one after the other. */
	private void batch(final TdsResponse response, final String batch) throws IOException, ServerError {
		final String text = batch.strip();
		final Matcher use = USE.matcher(text);
		if (use.matches()) {
			final String database = use.group(2) != null ? use.group(2) : use.group(3) != null ? use.group(3) : use.group(4);
			if (!database.equalsIgnoreCase(this.server.database())) {
				throw new ServerError(911, "Database '" + database
						+ "' does not exist. Make sure that the name is entered correctly.");
			}
			response.writeEnvChange(1, this.server.database(), this.server.database());
			response.writeDone(TdsResponse.DONE, TdsResponse.DONE_FINAL, 0);
			return;
		}
		// Session options and transaction checks change nothing: H2 runs each statement in autocommit.
		if (SESSION_OPTION.matcher(text).matches()) {
			response.writeDone(TdsResponse.DONE, TdsResponse.DONE_FINAL, 0);
			return;
		}
		for (final String statement : TransactSqlTranslator.split(text)) {
			statement(response, statement, Map.of(), TdsResponse.DONE);
		}
		response.writeDone(TdsResponse.DONE, TdsResponse.DONE_FINAL, 0);
	}

	/**
	 * Runs one statement, {@code EXEC} of a catalog procedure or SQL for H2, and writes its result followed
	 * by a DONE (or DONEINPROC) token that announces more.
	 */
	private void statement(final TdsResponse response, final String statement, final Map<String, Object> values,
			final int doneToken) throws IOException, ServerError {
		final Matcher exec = EXEC.matcher(statement);
		if (exec.matches()) {
			final List<Object> arguments = new ArrayList<>();
			if (!exec.group(2).isEmpty()) {
				for (final String argument : splitArguments(exec.group(2))) {
					arguments.add(argument(argument.strip(), values));
				}
			}
			procedure(response, exec.group(1), arguments);
			return;
		}
		final List<String> names = new ArrayList<>();
		final String sql;
		try {
			sql = TransactSqlTranslator.translate(statement, names);
		} catch (IllegalArgumentException e) {
			throw new ServerError(102, e.getMessage());
		}
		try (PreparedStatement h2Statement = this.h2.prepareStatement(sql)) {
			for (int i = 0; i < names.size(); i++) {
				final String name = names.get(i).toLowerCase(Locale.ROOT);
				if (!values.containsKey(name)) {
					throw new ServerError(137, "Must declare the scalar variable \"" + names.get(i) + "\".");
				}
				h2Statement.setObject(i + 1, values.get(name));
			}
			synchronized (this.lock) {
				if (this.attention) {
					throw new ServerError(3621, "The statement has been terminated.");
				}
				this.current = h2Statement;
			}
			if (h2Statement.execute()) {
				try (ResultSet resultSet = h2Statement.getResultSet()) {
					writeResultSet(response, resultSet, doneToken, OUTER_JOIN.matcher(sql).find());
				}
			} else {
				response.writeDone(doneToken, TdsResponse.DONE_MORE | TdsResponse.DONE_COUNT,
						Math.max(0, h2Statement.getLargeUpdateCount()));
			}
		} catch (SQLException e) {
			throw error(e);
		} finally {
			synchronized (this.lock) {
				this.current = null;
			}
		}
	}

	/** Gives the SQL Server error for an H2 error. */
	private static ServerError error(final SQLException e) {
		final String message = e.getMessage().split("\n")[0];
		switch (e.getErrorCode()) {
		case 42101:
		case 42102:
		case 42103:
		case 42104:
			return new ServerError(208, "Invalid object name: " + message);
		case 42122:
			return new ServerError(207, "Invalid column name: " + message);
		case 90022:
			return new ServerError(195, "Not a recognized built-in function name: " + message);
		case 57014:
			return new ServerError(3621, "The statement has been terminated: " + message);
		case 42000:
		case 42001:
			return new ServerError(102, "Incorrect syntax: " + message);
		case CatalogProcedures.WRONG_QUALIFIER:
			return new ServerError(CatalogProcedures.WRONG_QUALIFIER, message);
		default:
			return new ServerError(50000, message);
		}
	}

	/**
	 * Writes an H2 result set: COLMETADATA, the rows, then a DONE token with the row count. After an outer
	 * join all columns are sent as nullable, as H2 reports the columns of the outer side with their declared
	 * nullability.
	 */
	private static void writeResultSet(final TdsResponse response, final ResultSet resultSet, final int doneToken,
			final boolean outerJoin) throws SQLException, IOException {
		final ResultSetMetaData metaData = resultSet.getMetaData();
		final List<TdsColumn> columns = new ArrayList<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			columns.add(TdsColumn.of(metaData, i, outerJoin));
		}
		writeColumns(response, columns);
		long count = 0;
		final Object[] row = new Object[columns.size()];
		while (resultSet.next()) {
			for (int i = 0; i < row.length; i++) {
				row[i] = columns.get(i).read(resultSet, i + 1);
			}
			writeRow(response, columns, row);
			count++;
		}
		response.writeDone(doneToken, TdsResponse.DONE_MORE | TdsResponse.DONE_COUNT, count);
	}

	private static void writeColumns(final TdsResponse response, final List<TdsColumn> columns) throws IOException {
		response.writeByte(0x81);
		response.writeShort(columns.size());
		for (final TdsColumn column : columns) {
			column.writeMetadata(response);
		}
	}

	private static void writeRow(final TdsResponse response, final List<TdsColumn> columns, final Object[] row)
			throws IOException {
		response.writeByte(0xD1);
		for (int i = 0; i < row.length; i++) {
			columns.get(i).writeValue(response, row[i]);
		}
	}

	/** Runs a catalog procedure and writes its result, its DONEINPROC and its return status. */
	private void procedure(final TdsResponse response, final String name, final List<Object> arguments)
			throws IOException, ServerError {
		// Only the catalog procedures exist here, so any other EXEC or RPC by name ends in error
		// 2812, where SQL Server would run a stored procedure defined in the database.
		if (!CatalogProcedures.isCatalogProcedure(name)) {
			throw new ServerError(2812, "Could not find stored procedure '" + name + "'.");
		}
		final CatalogProcedures.Result result;
		try {
			result = CatalogProcedures.call(this.h2, name, arguments);
		} catch (SQLException e) {
			throw error(e);
		}
		writeColumns(response, result.columns);
		for (final Object[] row : result.rows) {
			writeRow(response, result.columns, row);
		}
		response.writeDone(TdsResponse.DONE_IN_PROC, TdsResponse.DONE_MORE | TdsResponse.DONE_COUNT, result.rows.size());
		response.writeReturnStatus(0);
	}

	/** Splits an argument list at its top-level commas. */
	private static List<String> splitArguments(final String text) {
		final List<String> arguments = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				arguments.add(text.substring(start, i));
				start = i + 1;
			}
		}
		arguments.add(text.substring(start));
		return arguments;
	}

	/** Reads an {@code EXEC} argument: a parameter, NULL, a string or a number, optionally named. */
	private static Object argument(final String text, final Map<String, Object> values) throws ServerError {
		String value = text;
		if (value.startsWith("@") && value.indexOf('=') > 0) {
			value = value.substring(value.indexOf('=') + 1).strip();
		}
		if (value.startsWith("@")) {
			final String name = value.toLowerCase(Locale.ROOT);
			if (!values.containsKey(name)) {
				throw new ServerError(137, "Must declare the scalar variable \"" + value + "\".");
			}
			return values.get(name);
		}
		if (value.equalsIgnoreCase("NULL") || value.equalsIgnoreCase("DEFAULT")) {
			return null;
		}
		if (value.startsWith("N'") || value.startsWith("n'")) {
			value = value.substring(1);
		}
		if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		// An unquoted argument must parse as a long, so a literal such as 1.5 or 0x1F fails with
		// error 102, although SQL Server accepts decimal and binary literals in EXEC.
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			throw new ServerError(102, "Incorrect syntax near '" + value + "'.");
		}
	}

	/** Runs an RPC request: a system procedure given by number or a procedure given by name. */
	private void rpc(final TdsResponse response, final byte[] request) throws IOException, ServerError {
		final int[] position = { headersLength(request) };
		final int nameLength = readShort(request, position[0]);
		position[0] += 2;
		final Object procedure;
		if (nameLength == 0xFFFF) {
			procedure = readShort(request, position[0]);
			position[0] += 2;
		} else {
			final String name = new String(request, position[0], nameLength * 2, StandardCharsets.UTF_16LE);
			position[0] += nameLength * 2;
			final int dot = name.lastIndexOf('.');
			procedure = name.substring(dot + 1).replace("[", "").replace("]", "").toLowerCase(Locale.ROOT);
		}
		position[0] += 2;
		final List<Parameter> parameters = new ArrayList<>();
		while (position[0] < request.length && (request[position[0]] & 0xFF) != 0x80 && (request[position[0]] & 0xFF) != 0xFF) {
			final int length = request[position[0]] & 0xFF;
			final String name = new String(request, position[0] + 1, length * 2, StandardCharsets.UTF_16LE);
			position[0] += 1 + length * 2 + 1;
			parameters.add(new Parameter(name, readValue(request, position)));
		}
		final int id = procedure instanceof Integer ? (Integer) procedure : systemProcedureId((String) procedure);
		switch (id) {
		case SP_EXECUTESQL:
			execute(response, text(parameters, 0), optionalText(parameters, 1),
					parameters.subList(Math.min(2, parameters.size()), parameters.size()));
			break;
		case SP_PREPEXEC:
		case SP_PREPARE:
			final int handle = this.nextHandle++;
			this.prepared.put(handle, new Prepared(optionalText(parameters, 1), text(parameters, 2)));
			if (id == SP_PREPEXEC) {
				execute(response, text(parameters, 2), optionalText(parameters, 1), parameters.subList(3, parameters.size()));
			} else {
				response.writeReturnStatus(0);
			}
			response.writeIntReturnValue(0, parameters.get(0).name, handle);
			break;
		case SP_EXECUTE:
			final Prepared statement = this.prepared.get(((Number) parameters.get(0).value).intValue());
			if (statement == null) {
				throw new ServerError(8179, "Could not find prepared statement with handle " + parameters.get(0).value + ".");
			}
			execute(response, statement.statement, statement.declarations, parameters.subList(1, parameters.size()));
			break;
		case SP_UNPREPARE:
			this.prepared.remove(((Number) parameters.get(0).value).intValue());
			response.writeReturnStatus(0);
			break;
		case -1:
			final List<Object> arguments = new ArrayList<>();
			for (final Parameter parameter : parameters) {
				arguments.add(parameter.value);
			}
			procedure(response, (String) procedure, arguments);
			break;
		default:
			throw new ServerError(2812, "Could not find stored procedure '" + procedure + "'.");
		}
		response.writeDone(TdsResponse.DONE_PROC, TdsResponse.DONE_FINAL, 0);
	}

	private static int systemProcedureId(final String name) {
		switch (name) {
		case "sp_executesql":
			return SP_EXECUTESQL;
		case "sp_prepare":
			return SP_PREPARE;
		case "sp_execute":
			return SP_EXECUTE;
		case "sp_prepexec":
			return SP_PREPEXEC;
		case "sp_unprepare":
			return SP_UNPREPARE;
		default:
			return -1;
		}
	}

	private static String text(final List<Parameter> parameters, final int index) throws ServerError {
		if (index >= parameters.size() || parameters.get(index).value == null) {
			throw new ServerError(8144, "Procedure or function has too few arguments specified.");
		}
		return parameters.get(index).value.toString();
	}

	private static String optionalText(final List<Parameter> parameters, final int index) {
		return index < parameters.size() && parameters.get(index).value != null ? parameters.get(index).value.toString() : "";
	}

	/**
	 * Runs a parameterised statement: binds the values to the names of the declarations (or to their own
	 * names), then writes the result and the return status.
	 */
	private void execute(final TdsResponse response, final String statement, final String declarations,
			final List<Parameter> parameters) throws IOException, ServerError {
		final List<String> declared = new ArrayList<>();
		final Matcher matcher = PARAMETER_NAME.matcher(declarations);
		while (matcher.find()) {
			declared.add(matcher.group());
		}
		final Map<String, Object> values = new TreeMap<>();
		for (int i = 0; i < parameters.size(); i++) {
			final Parameter parameter = parameters.get(i);
			final String name = !parameter.name.isEmpty() ? parameter.name : i < declared.size() ? declared.get(i) : "";
			values.put(name.toLowerCase(Locale.ROOT), parameter.value);
		}
		for (final String part : TransactSqlTranslator.split(statement)) {
			statement(response, part, values, TdsResponse.DONE_IN_PROC);
		}
		response.writeReturnStatus(0);
	}

	/** Reads a typed RPC parameter value (TYPE_INFO, then the value) and moves the position past it. */
	private static Object readValue(final byte[] data, final int[] position) throws ServerError {
		final int type = data[position[0]++] & 0xFF;
		switch (type) {
		case 0x30:
			return data[position[0]++] & 0xFF;
		case 0x34:
			return (int) (short) fixed(data, position, 2);
		case 0x38:
			return (int) fixed(data, position, 4);
		case 0x7F:
			return fixed(data, position, 8);
		case 0x32:
			return data[position[0]++] != 0;
		case 0x3B:
			return Float.intBitsToFloat((int) fixed(data, position, 4));
		case 0x3E:
			return Double.longBitsToDouble(fixed(data, position, 8));
		case 0x26: {
			position[0]++;
			final int length = data[position[0]++] & 0xFF;
			final long value = fixed(data, position, length);
			return length == 0 ? null : length == 8 ? (Object) value : length == 1 ? (Object) (int) (value & 0xFF)
					: length == 2 ? (Object) (int) (short) value : (Object) (int) value;
		}
		case 0x68: {
			position[0]++;
			final int length = data[position[0]++] & 0xFF;
			return length == 0 ? null : fixed(data, position, length) != 0;
		}
		case 0x6D: {
			position[0]++;
			final int length = data[position[0]++] & 0xFF;
			final long bits = fixed(data, position, length);
			return length == 0 ? null : length == 4 ? (Object) Float.intBitsToFloat((int) bits)
					: (Object) Double.longBitsToDouble(bits);
		}
		case 0x6A:
		case 0x6C: {
			position[0] += 2;
			final int scale = data[position[0]++] & 0xFF;
			final int length = data[position[0]++] & 0xFF;
			if (length == 0) {
				return null;
			}
			final boolean positive = data[position[0]] != 0;
			final byte[] magnitude = new byte[length - 1];
			for (int i = 0; i < magnitude.length; i++) {
				magnitude[i] = data[position[0] + length - 1 - i];
			}
			position[0] += length;
			final BigDecimal value = new BigDecimal(new BigInteger(1, magnitude), scale);
			return positive ? value : value.negate();
		}
		case 0x6E: {
			position[0]++;
			final int length = data[position[0]++] & 0xFF;
			if (length == 0) {
				return null;
			}
			final long units = length == 4 ? (int) fixed(data, position, 4)
					: (fixed(data, position, 4) << 32) | (fixed(data, position, 4) & 0xFFFFFFFFL);
			return BigDecimal.valueOf(units, 4);
		}
		case 0x28: {
			final int length = data[position[0]++] & 0xFF;
			return length == 0 ? null : LocalDate.ofEpochDay(fixed(data, position, 3) + DAYS_FROM_0001);
		}
		case 0x29: {
			final int scale = data[position[0]++] & 0xFF;
			final int length = data[position[0]++] & 0xFF;
			return length == 0 ? null : time(fixed(data, position, length), scale);
		}
		case 0x2A: {
			final int scale = data[position[0]++] & 0xFF;
			final int length = data[position[0]++] & 0xFF;
			if (length == 0) {
				return null;
			}
			final LocalTime time = time(fixed(data, position, length - 3), scale);
			return LocalDateTime.of(LocalDate.ofEpochDay(fixed(data, position, 3) + DAYS_FROM_0001), time);
		}
		case 0x2B: {
			final int scale = data[position[0]++] & 0xFF;
			final int length = data[position[0]++] & 0xFF;
			if (length == 0) {
				return null;
			}
			final LocalTime time = time(fixed(data, position, length - 5), scale);
			final LocalDate date = LocalDate.ofEpochDay(fixed(data, position, 3) + DAYS_FROM_0001);
			final ZoneOffset offset = ZoneOffset.ofTotalSeconds((short) fixed(data, position, 2) * 60);
			return OffsetDateTime.of(LocalDateTime.of(date, time), ZoneOffset.UTC).withOffsetSameInstant(offset);
		}
		case 0x3D:
			return dateTime(data, position, 8);
		case 0x6F: {
			position[0]++;
			final int length = data[position[0]++] & 0xFF;
			return length == 0 ? null : dateTime(data, position, length);
		}
		case 0x24: {
			position[0]++;
			final int length = data[position[0]++] & 0xFF;
			if (length == 0) {
				return null;
			}
			final long a = fixed(data, position, 4);
			final long b = fixed(data, position, 2);
			final long c = fixed(data, position, 2);
			long high = (a << 32) | (b << 16) | c;
			long low = 0;
			for (int i = 0; i < 8; i++) {
				low = (low << 8) | (data[position[0]++] & 0xFF);
			}
			return new UUID(high, low).toString().toUpperCase(Locale.ROOT);
		}
		case 0xE7:
		case 0xEF:
		case 0xA7:
		case 0xAF:
		case 0xA5:
		case 0xAD: {
			final int maxLength = (int) fixed(data, position, 2);
			final boolean characters = type != 0xA5 && type != 0xAD;
			if (characters) {
				position[0] += 5;
			}
			final byte[] bytes = maxLength == 0xFFFF ? plp(data, position) : variable(data, position);
			if (bytes == null || !characters) {
				return bytes;
			}
			return new String(bytes, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : CP1252);
		}
		default:
			// Only the listed types can be decoded. Other parameter types, such as xml,
			// sql_variant or table-valued parameters, which SQL Server accepts, fail the whole
			// request with error 8016.
			throw new ServerError(8016, String.format("Unsupported parameter type 0x%02X.", type));
		}
	}

	private static LocalTime time(final long units, final int scale) {
		long nanos = units;
		for (int i = scale; i < 9; i++) {
			nanos *= 10;
		}
		return LocalTime.ofNanoOfDay(nanos);
	}

	private static LocalDateTime dateTime(final byte[] data, final int[] position, final int length) {
		if (length == 4) {
			final long days = fixed(data, position, 2);
			final long minutes = fixed(data, position, 2);
			return LocalDate.ofEpochDay(days + DAYS_FROM_1900).atStartOfDay().plusMinutes(minutes);
		}
		final long days = (int) fixed(data, position, 4);
		final long ticks = (int) fixed(data, position, 4);
		return LocalDate.ofEpochDay(days + DAYS_FROM_1900).atStartOfDay()
				.plusNanos(Math.round(ticks * 1_000_000_000.0 / 300));
	}

	private static byte[] variable(final byte[] data, final int[] position) {
		final int length = (int) fixed(data, position, 2);
		if (length == 0xFFFF) {
			return null;
		}
		final byte[] bytes = new byte[length];
		System.arraycopy(data, position[0], bytes, 0, length);
		position[0] += length;
		return bytes;
	}

	private static byte[] plp(final byte[] data, final int[] position) {
		final long total = fixed(data, position, 8);
		if (total == -1L) {
			return null;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int chunk;
		while ((chunk = (int) fixed(data, position, 4)) != 0) {
			bytes.write(data, position[0], chunk);
			position[0] += chunk;
		}
		return bytes.toByteArray();
	}

	/** Reads a little-endian unsigned number of {@code length} bytes. */
	private static long fixed(final byte[] data, final int[] position, final int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (data[position[0] + i] & 0xFF);
		}
		position[0] += length;
		return value;
	}

	private static int readShort(final byte[] data, final int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	private static int readInt(final byte[] data, final int offset) {
		return readShort(data, offset) | (readShort(data, offset + 2) << 16);
	}

}
