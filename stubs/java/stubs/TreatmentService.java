/*
 * Stand-in for the treatment service, a server these machines lack. It serves
 * POST /1.0/applications/{applicationKey}/treatments on 127.0.0.1 as the client's HttpRequestProcessor
 * sends it: it checks the signature and the client's headers, allocates the experiments of a JSON
 * file to groups by unique id and name, and records applied treatments.
 * Run: java -cp target/classes:<android-all jar> stubs.TreatmentService PORT APPLICATION_KEY PRIVATE_KEY stubs/experiments.json
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class TreatmentService
{
	static final long TIME_TO_LIVE = 24 * 60 * 60 * 1000L;

	private final HttpServer server;
	private final String applicationKey;
	private final String privateKey;
	private final JSONArray experiments;
	private final List<JSONObject> recorded = new ArrayList<>();
	private long retryDelay;

	private TreatmentService(int port, String applicationKey, String privateKey, String experimentsFile) throws Exception
	{
		this.applicationKey = applicationKey;
		this.privateKey = privateKey;
		experiments = new JSONObject(new String(Files.readAllBytes(Paths.get(experimentsFile)), StandardCharsets.UTF_8))
				.getJSONArray("experiments");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1.0/applications/", this::handle);
		server.start();
	}

	/** Starts the service on the port (0: a free one). */
	public static TreatmentService start(int port, String applicationKey, String privateKey, String experimentsFile) throws Exception
	{
		return new TreatmentService(port, applicationKey, privateKey, experimentsFile);
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("Treatment service at " + start(Integer.parseInt(args[0]), args[1], args[2], args[3]).getUrl());
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Sets how long after a request that records the client must wait before recording again. */
	public synchronized void setRetryDelay(long retryDelay)
	{
		this.retryDelay = retryDelay;
	}

	/** The treatments recorded as applied so far. */
	public synchronized List<JSONObject> getRecorded()
	{
		return new ArrayList<>(recorded);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String timestamp = exchange.getRequestHeaders().getFirst("x-amzn-Timestamp");
			String signature = exchange.getRequestHeaders().getFirst("x-amzn-Signature");
			String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(
					(exchange.getRequestMethod() + "\n" + path + "\n" + timestamp + "\n" + body + "\n" + privateKey)
							.getBytes(StandardCharsets.UTF_8)));
			if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/1.0/applications/" + applicationKey + "/treatments"))
				answer(exchange, 404, "");
			else if (exchange.getRequestHeaders().getFirst("x-amzn-ClientSDKVersion") == null
					|| exchange.getRequestHeaders().getFirst("x-amzn-ClientInfo") == null)
				answer(exchange, 400, "");
			else if (!expected.equals(signature))
				answer(exchange, 403, "");
			else
				answer(exchange, 200, treat(exchange, new JSONObject(body)).toString());
		}
		catch (Exception e)
		{
			answer(exchange, 500, String.valueOf(e));
		}
	}

	private JSONObject treat(HttpExchange exchange, JSONObject request) throws Exception
	{
		JSONObject allocation = request.optJSONObject("treatmentAllocationRequest");
		JSONObject applied = request.optJSONObject("recordAppliedTreatmentRequest");
		String uniqueId = allocation == null ? "" : allocation.getString("uniqueId");
		boolean recordAsApplied = allocation != null && allocation.optBoolean("recordAsApplied");
		JSONArray treatments = new JSONArray();
		StringBuilder allocated = new StringBuilder();
		List<JSONObject> recording = new ArrayList<>();
		JSONArray requested = allocation == null ? null : allocation.optJSONArray("treatmentRequests");
		for (int i = 0; requested != null && i < requested.length(); i++)
		{
			String name = requested.getJSONObject(i).getString("experimentName");
			for (int j = 0; j < experiments.length(); j++)
			{
				JSONObject experiment = experiments.getJSONObject(j);
				if (experiment.getString("name").equals(name))
				{
					JSONArray groups = experiment.getJSONArray("groups");
					JSONObject group = groups.getJSONObject(Math.floorMod((uniqueId + "/" + name).hashCode(), groups.length()));
					JSONObject treatment = new JSONObject().put("experimentId", experiment.getLong("id"))
							.put("treatmentId", group.getLong("id")).put("experimentName", name)
							.put("treatmentGroup", group.getString("name"))
							.put("expirationDate", System.currentTimeMillis() + TIME_TO_LIVE)
							.put("factors", group.getJSONArray("factors"));
					treatments.put(treatment);
					allocated.append(' ').append(name).append('=').append(group.getString("name"));
					if (recordAsApplied)
						recording.add(new JSONObject().put("experimentName", name)
								.put("treatmentGroup", group.getString("name")).put("uniqueId", uniqueId));
				}
			}
		}
		JSONArray appliedTreatments = applied == null ? new JSONArray() : applied.getJSONArray("appliedTreatments");
		for (int i = 0; i < appliedTreatments.length(); i++)
			if (appliedTreatments.getJSONObject(i).has("experimentName"))
				recording.add(appliedTreatments.getJSONObject(i));
		if (applied != null || recordAsApplied)
			exchange.getResponseHeaders().set("x-amzn-Allow-Operation-After", String.valueOf(System.currentTimeMillis() + retryDelay));
		recorded.addAll(recording);
		System.out.println("Treatment service: allocated [" + allocated.toString().trim() + "] to '" + uniqueId + "', recorded " + recording);
		return new JSONObject().put("applicationKey", applicationKey).put("uniqueId", uniqueId).put("treatments", treatments);
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
