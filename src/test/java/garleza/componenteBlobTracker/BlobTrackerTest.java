/*
 * Tests the BlobTracker component against a local Azure Blob Storage emulator, with each test
 * working in its own newly created container. Setup binds a tracker to that container and adds a
 * listener that appends every event to a shared list. Teardown stops the tracker before deleting
 * the container. Tests either run one poll by hand through consultar or start the tracker's timer
 * and wait, then check the collected events for names, MIME types, sizes and upload times.
 */
package garleza.componenteBlobTracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobHttpHeaders;

import java.awt.Color;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Needs Azurite on 127.0.0.1:10000 (.ci/run starts it).
class BlobTrackerTest
{
	private static final String CONEXION = "UseDevelopmentStorage=true";
	private BlobContainerClient container;
	private BlobTracker tracker;
	/**
	 * Events may be added on the Swing thread while the test thread reads them, so a concurrent
	 * list is used.
	 */
	private final List<BlobTrackerEventArgs> eventos = new CopyOnWriteArrayList<>();

	@BeforeEach
	void crearContainer()
	{
		container = nuevoContainer();
		tracker = nuevoTracker(container, eventos);
	}

	@AfterEach
	void borrarContainer()
	{
		// Stopping first keeps a running timer from polling a container that is being deleted.
		tracker.setRunning(false);
		container.delete();
	}

	private static BlobContainerClient nuevoContainer()
	{
		// The random UUID suffix gives each test its own container, so blobs from one test never
		// appear in another test's events.
		BlobContainerClient nuevo = new BlobServiceClientBuilder().connectionString(CONEXION).buildClient()
				.getBlobContainerClient("test-" + UUID.randomUUID());
		nuevo.create();
		return nuevo;
	}

	private static BlobTracker nuevoTracker(BlobContainerClient container, List<BlobTrackerEventArgs> eventos)
	{
		BlobTracker nuevo = new BlobTracker();
		nuevo.setFileServerConnection(CONEXION);
		nuevo.setContainerName(container.getBlobContainerName());
		nuevo.addListener(eventos::add);
		return nuevo;
	}

	// Listeners are called on the Swing thread: wait until it has run them.
	private static void consultar(BlobTracker tracker) throws Exception
	{
		tracker.ConsultarBlob();
		SwingUtilities.invokeAndWait(() -> {});
	}

	private void subir(String nombre, String contenido)
	{
		container.getBlobClient(nombre).upload(BinaryData.fromString(contenido));
	}

	@Test
	void consultarBlobTellsOfEachAddedBlobOnce() throws Exception
	{
		subir("a.txt", "hola");
		subir("b.png", "imagen");
		// Only b.png gets an explicit content type. a.txt keeps whatever type the service assigns,
		// so the test only checks that its MIME is not null.
		container.getBlobClient("b.png").setHttpHeaders(new BlobHttpHeaders().setContentType("image/png"));

		consultar(tracker);
		Map<String, BlobTrackerEventArgs> porNombre = eventos.stream()
				.collect(Collectors.toMap(BlobTrackerEventArgs::getNombre, Function.identity()));
		assertEquals(2, eventos.size());
		assertEquals("image/png", porNombre.get("b.png").getMime());
		// Sizes are the byte lengths of the uploaded strings: "imagen" is 6 bytes and "hola" is 4.
		assertEquals(6, porNombre.get("b.png").getFilesize());
		assertEquals(4, porNombre.get("a.txt").getFilesize());
		assertNotNull(porNombre.get("a.txt").getMime());
		assertNotNull(porNombre.get("a.txt").getFechaSubida());
		assertNotNull(porNombre.get("b.png").getFechaSubida());

		// A second poll with no changes in the container must add no events, so blobs already
		// reported are not reported again.
		consultar(tracker);
		assertEquals(2, eventos.size());
	}

	@Test
	void deletedBlobIsToldWithItsNameOnly() throws Exception
	{
		subir("a.txt", "hola");
		subir("b.txt", "adios");
		consultar(tracker);
		// The first poll reports both uploads; clearing the list leaves only what the deletion
		// produces.
		eventos.clear();

		container.getBlobClient("a.txt").delete();
		consultar(tracker);
		assertEquals(1, eventos.size());
		BlobTrackerEventArgs borrado = eventos.get(0);
		assertEquals("a.txt", borrado.getNombre());
		// A deletion event carries only the name, and its other fields stay at their defaults:
		// null, 0 and null.
		assertNull(borrado.getMime());
		assertEquals(0, borrado.getFilesize());
		assertNull(borrado.getFechaSubida());
	}

	@Test
	void removedListenerHearsNothingMore() throws Exception
	{
		List<BlobTrackerEventArgs> otros = new CopyOnWriteArrayList<>();
		BlobTrackerListener quitado = otros::add;
		tracker.addListener(quitado);
		// Adding and then removing the same reference must leave only the setup listener, which
		// still gets the one event.
		tracker.removeListener(quitado);

		subir("a.txt", "hola");
		consultar(tracker);
		assertEquals(1, eventos.size());
		assertTrue(otros.isEmpty());
	}

	@Test
	void runningTrackerPollsByItself() throws InterruptedException
	{
		tracker.setPollingInterval(1);
		tracker.setRunning(true);
		assertTrue(tracker.isRunning());
		subir("a.txt", "hola");
		// Waits up to 100 rounds of 100 ms, about ten seconds, for a timer set to a one-second
		// interval to poll.
		for (int i = 0; i < 100 && eventos.isEmpty(); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("a.txt", eventos.get(0).getNombre());

		tracker.setRunning(false);
		assertFalse(tracker.isRunning());
		assertFalse(tracker.getTimer().isRunning());
		tracker.setPollingInterval(5);
		// The interval is given in seconds and the timer delay is in milliseconds, so 5 becomes
		// 5000 even while the tracker is stopped.
		assertEquals(5000, tracker.getTimer().getDelay());
	}

	@Test
	void pollingLeavesTheSwingThreadFree() throws Exception
	{
		// A server that takes the connection and never answers keeps the listing waiting.
		try (ServerSocket callado = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			tracker.setFileServerConnection("BlobEndpoint=http://" + InetAddress.getLoopbackAddress().getHostAddress()
					+ ":" + callado.getLocalPort() + "/devstoreaccount1;SharedAccessSignature=sv=2020-08-04");
			tracker.setPollingInterval(1);
			tracker.setRunning(true);
			Thread.sleep(500);
			CountDownLatch libre = new CountDownLatch(1);
			SwingUtilities.invokeLater(libre::countDown);
			// If polling blocked the Swing thread, the queued countDown could not run and the
			// await would fail after two seconds.
			assertTrue(libre.await(2, TimeUnit.SECONDS));
		}
	}

	@Test
	void twoTrackersHearOnlyOfTheirOwnContainer() throws Exception
	{
		BlobContainerClient otroContainer = nuevoContainer();
		List<BlobTrackerEventArgs> otrosEventos = new CopyOnWriteArrayList<>();
		BlobTracker otroTracker = nuevoTracker(otroContainer, otrosEventos);
		subir("a.txt", "hola");
		otroContainer.getBlobClient("b.txt").upload(BinaryData.fromString("adios"));

		consultar(tracker);
		consultar(otroTracker);
		// Teardown only removes the main container, so this one is deleted here; otroTracker was
		// never started and needs no stopping.
		otroContainer.delete();
		assertEquals(List.of("a.txt"), eventos.stream().map(BlobTrackerEventArgs::getNombre).toList());
		assertEquals(List.of("b.txt"), otrosEventos.stream().map(BlobTrackerEventArgs::getNombre).toList());
	}

	@Test
	void recreatedTimerTakesTheIntervalInSeconds()
	{
		// With no timer, starting the tracker must build a new one from the interval: 5 seconds
		// gives a delay of 5000 ms.
		tracker.setTimer(null);
		tracker.setPollingInterval(5);
		tracker.setRunning(true);
		assertEquals(5000, tracker.getTimer().getDelay());
	}

	@Test
	void stoppingPaintsTheLabelRed()
	{
		tracker.setRunning(true);
		tracker.setRunning(false);
		// Component 0 is the tracker's first child, and after stopping, its background must be
		// red.
		assertEquals(Color.red, tracker.getComponent(0).getBackground());
	}
}
