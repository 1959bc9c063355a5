package garleza.componenteBlobTracker;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

/*
*
* Este componente nos permite tener información sobre que archivos hay en un container del Blob Storage
* de Azure Storage.
* Se utiliza un timer programable que nos permite desde cualquier aplicación definir cada cuanto se debe de hacer
* la consulta al blob.
* En cada iteración se consulta la lista de archivos y se compara con la existente previamente
* Se tienen varias propiedades accesibles desde el propio Form del componente para en caso de realizar pruebas de forma
* aislada poder probar dicho componente..
* Para hacerlo interactuar en otra aplicación habrá que programarlo desde el código.
* */

public class BlobTracker extends JPanel implements Serializable, ActionListener
{
	private String FileServerConnection;
	private String containerName;
//Indica si el timer está habilitado o no..
	private boolean running;
//Indicamos el tiempo entre consulta y consulta para informar de los archivos contenidos.
	private int pollingInterval;
	private JLabel componentePere = new JLabel();
	private Timer timer;
	public Set<String> currentFiles = new HashSet<>();
	private ArrayList<BlobTrackerListener> listeners = new ArrayList<>();
//Indica si hay una consulta en curso, para no lanzar otra hasta que acabe
	private transient volatile boolean consultando;


	public BlobTracker()
	{
		setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY, Color.DARK_GRAY));

		componentePere = new JLabel("BlobTracker", SwingConstants.CENTER);
		componentePere.setHorizontalAlignment(JLabel.CENTER);
		componentePere.setVerticalAlignment(JLabel.CENTER);
		add(componentePere, BorderLayout.SOUTH);
		componentePere.setBackground(Color.red);
		componentePere.setOpaque(true);
		
		// pollingInterval is still 0 here, so this timer has a 0 ms delay until setPollingInterval
		// is called.
		timer = new Timer(pollingInterval, this);

		currentFiles = new HashSet<>();
		running = false;

	}

	/**
	 * A Swing Timer fires on the event dispatch thread, so the blob listing runs on a thread of its
	 * own and a tick that comes while it runs is skipped; listeners are still called on the event
	 * dispatch thread.
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if(running && !consultando)
		{
			// Lógica de actualización del componente
			consultando = true;
			new Thread(() ->
			{
				try
				{
					ConsultarBlob();
				}
				finally
				{
					consultando = false;
				}
			}).start();
		}
	}

	public void addListener(BlobTrackerListener listener)
	{
		// Duplicates are kept, so a listener added twice is notified twice, and remove drops one
		// occurrence.
		listeners.add(listener);
	}

	public void removeListener(BlobTrackerListener listener)
	{
		listeners.remove(listener);
	}

//Si ponemos este componente a Running iteramos, y habría que detectar si se estaba o no en iteración
	public void setRunning(boolean running)
	{
		this.running = running;
		if(running)
		{
// Creamos el timer si no existe
			if (timer == null)
			{
				// Recreated here if setTimer set it to null.
				timer = new Timer(pollingInterval * 1000, this);
			}
			componentePere.setBackground(Color.green);
			componentePere.setOpaque(true);
			timer.start();
		}
		else
		{
			if (timer != null)
			{
				timer.stop();
			}
			componentePere.setBackground(Color.red);
		}
		componentePere.repaint();
	}

	public void setPollingInterval(int pollingInterval)
	{
		//Asignando el valor de timer interval en segundos (y lo multiplicamos por 1000 para convertir a milisegundos)
		this.pollingInterval = pollingInterval;
		if (timer != null)
		{
			// Converts seconds to milliseconds, so 5 gives 5000 ms.
			timer.setDelay(pollingInterval * 1000);
		}
//Stop and start Timer if running, if not it is not necessary...
		if(timer != null && running)
		{
			// Stopping and starting again makes the timer count from the new delay.
			setRunning(false);
			setRunning(true);
		}
	}

	/**
	 * Builds a new client on each poll. The first poll after construction reports every blob
	 * already in the container as added, because currentFiles starts empty.
	 */
	public void ConsultarBlob()
	{
// Conexión a Azure Storage
		BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
				.connectionString(getFileServerConnection())
				.buildClient();
// Se accede al contenedor.
		BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(getContainerName());
// Obtener la lista de archivos en el contenedor
		Set<String> newFiles = new HashSet<>();
		for (BlobItem blobItem : containerClient.listBlobs())
		{
			newFiles.add(blobItem.getName());
		}
// Verificar si hay cambios with (Added/Deleted)
		Set<String> addedFiles = new HashSet<>(newFiles);
		// For example, current {a, b} and listed {b, c} give added {c} and deleted {a}.
		// currentFiles is replaced after the notifications, so a poll that fails halfway is
		// repeated whole by the next one.
		addedFiles.removeAll(currentFiles);

		Set<String> deletedFiles = new HashSet<>(currentFiles);
		deletedFiles.removeAll(newFiles);
// Process changes
		if (!addedFiles.isEmpty() || !deletedFiles.isEmpty())
		{
// Notificar el añadido
			for (String archivo : addedFiles)
			{
//Creamos el objeto evento
				BlobTrackerEventArgs evento = new BlobTrackerEventArgs(this);
// Obtener propiedades del blob
				BlobClient blobClient = containerClient.getBlobClient(archivo);
				// Makes one more request for each added blob.
				BlobProperties properties = blobClient.getProperties();
// Creamos un objeto de evento con la información
				evento.setNombre(archivo);
				evento.setMime(properties.getContentType());
				evento.setFilesize(properties.getBlobSize());
				// toLocalDateTime drops the offset and keeps the clock time as the service
				// returned it.
				evento.setFechaSubida(properties.getLastModified().toLocalDateTime());
// Enviamos el evento a todos los suscritos
				notificarListeners(evento);
			}
// Notificar los borrados
			for (String archivo : deletedFiles)
			{
//Creamos el objeto evento
				BlobTrackerEventArgs evento = new BlobTrackerEventArgs(this);

				//Creamos un objeto de evento con la información, al no poder obtenerse de la consulta no podemos
				//rellenar el resto de datos...
				evento.setNombre(archivo);
				// A deletion event carries only the name, with null mime, size 0 and a null date.
				evento.setMime(null);
				evento.setFilesize(0);
				evento.setFechaSubida(null);
				// Enviamos el evento a todos los suscritos
				notificarListeners(evento);
			}
// Updating current file list
			currentFiles = new HashSet<>(newFiles);
		}
	}

	private void notificarListeners(BlobTrackerEventArgs evento)
	{
		// Listeners must not add or remove listeners inside hayCambios, because the ArrayList
		// iterator would throw ConcurrentModificationException. They are called on the event
		// dispatch thread.
		SwingUtilities.invokeLater(() ->
		{
			for (BlobTrackerListener listener : listeners)
			{
				listener.hayCambios(evento);
			}
		});
	}
//Necesario generar los Getter/Setter de las propiedades
	public String getFileServerConnection() {
		return FileServerConnection;}

	public void setFileServerConnection(String fileServerConnection) {
		FileServerConnection = fileServerConnection;}

	public String getContainerName() {
		return containerName;}

	public void setContainerName(String containerName) {
		this.containerName = containerName;}

	public boolean isRunning() {	//Esta propiedad necesita setRunning desde fuera para asignar running
		return running;}

	public int getPollingInterval() {
		return pollingInterval;}

	public Timer getTimer(){
		return timer;
	}

	public void setTimer(Timer timer){
		this.timer = timer;
	}


}
