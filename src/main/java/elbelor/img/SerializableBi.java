/*
 * Makes a BufferedImage serialisable: the image field is transient, and writeObject and readObject
 * carry it as PNG bytes after the default fields.
 */
package elbelor.img;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * A BufferedImage that can be serialised; it travels as PNG.
 */
public class SerializableBi implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient BufferedImage bi;

	public SerializableBi(BufferedImage bi) {
		this.bi = bi;
	}

	public BufferedImage getBi() {
		return bi;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so pixel values survive the round trip.
		ImageIO.write(bi, "png", bos);
		out.writeObject(bos.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads in the order written: default fields first, then the PNG byte array.
		bi = ImageIO.read(new ByteArrayInputStream((byte[]) in.readObject()));
	}
}
