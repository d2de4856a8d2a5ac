package synapse.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for an Azure Synapse server: a small TDS server on a loopback port, enough of SQL Server's
 * protocol for Microsoft's JDBC driver, that hands each statement to an embedded H2 database which does the
 * real work. The database is seeded from a SQL script; its name is the script's file name without extension.
 * <p>
 * What it serves: pre-login without encryption (URLs say {@code encrypt=false}), login with any password,
 * SQL batches, the RPC calls {@code sp_executesql}, {@code sp_prepexec}, {@code sp_prepare},
 * {@code sp_execute} and {@code sp_unprepare}, the catalog procedures of {@link CatalogProcedures}, errors
 * as error tokens and attentions (the driver's cancel on a query timeout). The T-SQL goes through
 * {@link TransactSqlTranslator}; the functions H2 lacks are in {@link TransactSqlFunctions}. The script
 * runs the same way, in the schema {@code dbo}; declare string lengths in it, as {@code nvarchar} without a
 * length up to 4000 characters is sent as {@code nvarchar(max)}.
 * <p>
 * Start: {@code java -cp <classpath> synapse.standin.SynapseStandIn <port> <script.sql>} prints the JDBC URL
 * and serves until killed.
 */
public final class SynapseStandIn implements AutoCloseable {

	/** The version this server announces, that of Azure SQL. */
	static final String VERSION = "12.0.2000";
	/** The server name in messages. */
	static final String SERVER_NAME = "synapse-standin";
	/** The user name in the URL; any user and password log in. */
	private static final String USER = "standin";
	/** The H2 databases in use in this JVM, by name. */
	private static final Set<String> DATABASES = ConcurrentHashMap.newKeySet();

	private final ServerSocket serverSocket;
	private final String database;
	private final String h2Url;
	private final ExecutorService executor;
	private final Set<TdsSession> sessions = ConcurrentHashMap.newKeySet();

	private SynapseStandIn(final ServerSocket serverSocket, final String database, final String h2Url) {
		this.serverSocket = serverSocket;
		this.database = database;
		this.h2Url = h2Url;
		final AtomicInteger workers = new AtomicInteger();
		this.executor = Executors.newCachedThreadPool(task -> {
			final Thread thread = new Thread(task, "synapse-standin-worker-" + workers.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Starts a server.
	 *
	 * @param port the port, 0 for a free one
	 * @param script the SQL script that creates and fills the database
	 * @return the running server
	 * @throws Exception when the script fails or the port cannot be bound
	 */
	public static SynapseStandIn start(final int port, final Path script) throws Exception {
		final String fileName = script.getFileName().toString();
		final String base = fileName.replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_]", "_");
		String database = base.isEmpty() ? "synapse" : base;
		for (int n = 2; !DATABASES.add(database); n++) {
			database = base + "_" + n;
		}
		final String h2Url = "jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
				+ ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";
		try {
			try (Connection connection = DriverManager.getConnection(h2Url, USER, "");
					Statement statement = connection.createStatement()) {
				statement.execute("CREATE SCHEMA IF NOT EXISTS dbo");
				statement.execute("SET SCHEMA dbo");
				TransactSqlFunctions.define(connection);
				for (final String sql : TransactSqlTranslator.split(Files.readString(script, StandardCharsets.UTF_8))) {
					statement.execute(TransactSqlTranslator.translate(sql, new ArrayList<>()));
				}
			}
			// Only the loopback address is bound, so clients on other hosts cannot connect, unlike
			// a Synapse server.
			final ServerSocket serverSocket = new ServerSocket(port, 1000, InetAddress.getLoopbackAddress());
			final SynapseStandIn server = new SynapseStandIn(serverSocket, database, h2Url);
			final Thread acceptor = new Thread(server::accept, "synapse-standin-" + serverSocket.getLocalPort());
			acceptor.setDaemon(true);
			acceptor.start();
			return server;
		} catch (Exception e) {
			shutdown(h2Url);
			DATABASES.remove(database);
			throw e;
		}
	}

	private void accept() {
		final AtomicInteger count = new AtomicInteger();
		while (!this.serverSocket.isClosed()) {
			try {
				final Socket socket = this.serverSocket.accept();
				socket.setTcpNoDelay(true);
				final TdsSession session = new TdsSession(this, socket);
				this.sessions.add(session);
				final Thread thread = new Thread(session, "synapse-standin-session-" + count.incrementAndGet());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// Closed.
			}
		}
	}

	/** @return the port the server listens on */
	public int getPort() {
		return this.serverSocket.getLocalPort();
	}

	/** @return the JDBC URL of the database for Microsoft's driver */
	public String getUrl() {
		return "jdbc:sqlserver://localhost:" + getPort() + ";databaseName=" + this.database + ";user=" + USER
				+ ";encrypt=false";
	}

	/** @return the database name, also its catalog name */
	String database() {
		return this.database;
	}

	/** @return the executor that serves the requests */
	ExecutorService executor() {
		return this.executor;
	}

	/** Opens an H2 session for a client connection, in the schema {@code dbo}. */
	Connection openH2() throws SQLException {
		final Connection connection = DriverManager.getConnection(this.h2Url, USER, "");
		try (Statement statement = connection.createStatement()) {
			statement.execute("SET SCHEMA dbo");
		}
		return connection;
	}

	/** Forgets a closed session. */
	void closed(final TdsSession session) {
		this.sessions.remove(session);
	}

	/** Stops listening, closes the connections and drops the database. */
	@Override
	public void close() {
		try {
			this.serverSocket.close();
		} catch (IOException e) {
			// Closing anyway.
		}
		for (final TdsSession session : List.copyOf(this.sessions)) {
			session.close();
		}
		this.executor.shutdownNow();
		shutdown(this.h2Url);
		DATABASES.remove(this.database);
	}

	private static void shutdown(final String h2Url) {
		try (Connection connection = DriverManager.getConnection(h2Url, USER, "");
				Statement statement = connection.createStatement()) {
			statement.execute("SHUTDOWN");
		} catch (SQLException e) {
			// Already gone.
		}
	}

	/**
	 * Runs a server until the process is killed.
	 *
	 * @param args the port and the script path
	 */
	public static void main(final String[] args) {
		if (args.length != 2) {
			System.err.println("Usage: SynapseStandIn <port> <script.sql>");
			System.exit(2);
		}
		try {
			final SynapseStandIn server = start(Integer.parseInt(args[0]), Path.of(args[1]));
			Runtime.getRuntime().addShutdownHook(new Thread(server::close));
			System.out.println(server.getUrl());
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

}
