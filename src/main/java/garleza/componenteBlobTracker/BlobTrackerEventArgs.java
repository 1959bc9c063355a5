package garleza.componenteBlobTracker;

import java.time.LocalDateTime;
import java.util.EventObject;

/*
* Evento que recibe cada BlobTrackerListener por cada blob añadido o borrado.
* Su source es el BlobTracker que lo ha lanzado.
* */
public class BlobTrackerEventArgs extends EventObject
{
	private String nombre;
	private String mime;
	private long filesize;
	private LocalDateTime fechaSubida;

	public BlobTrackerEventArgs(Object source)
	{
		super(source);
	}

	public String getNombre()
	{
		return nombre;
	}

	public void setNombre(String nombre)
	{
		this.nombre = nombre;
	}

	public String getMime()
	{
		return mime;
	}

	public void setMime(String mime)
	{
		this.mime = mime;
	}

	public long getFilesize()
	{
		return filesize;
	}

	public void setFilesize(long filesize)
	{
		this.filesize = filesize;
	}

	public LocalDateTime getFechaSubida()
	{
		return fechaSubida;
	}

	public void setFechaSubida(LocalDateTime fechaSubida)
	{
		this.fechaSubida = fechaSubida;
	}
}
