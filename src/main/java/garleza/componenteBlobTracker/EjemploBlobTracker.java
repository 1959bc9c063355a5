package garleza.componenteBlobTracker;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/*
* Ejemplo que muestra un BlobTracker en una ventana e imprime cada cambio del container.
* Argumentos: cadena de conexión, nombre del container (ya creado) e intervalo en segundos.
* */
public class EjemploBlobTracker
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() ->
		{
			BlobTracker tracker = new BlobTracker();
			tracker.setFileServerConnection(args[0]);
			tracker.setContainerName(args[1]);
			tracker.setPollingInterval(Integer.parseInt(args[2]));
			tracker.addListener(evento -> System.out.println(evento.getNombre() + " " + evento.getMime() + " "
					+ evento.getFilesize() + " " + evento.getFechaSubida()));
			JFrame ventana = new JFrame("EjemploBlobTracker");
			ventana.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			ventana.add(tracker);
			ventana.pack();
			ventana.setVisible(true);
			tracker.setRunning(true);
		});
	}
}
