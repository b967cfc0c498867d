import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A roadside model made of flat-coloured triangles, read from the track file.
// Track format (all big-endian int32): count, then count triangles of
// {palette index, x1, y1, z1, x2, y2, z2, x3, y3, z3}: x lateral, y up, z ahead (>= 0), world units
// from the model's place. The model kind is the id of a raw palette resource (ARGB int32s).
public final class Sprite {
	private int[] data;

	// registered palettes: {{resource id}, colours}
	private static Vector palettes = new Vector();

	public final void read(DataInputStream in) throws java.io.IOException {
		// Ten ints per triangle, so a count of 3 reads 30 ints.
		data = new int[in.readInt() * 10];
		for (int i = 0; i < data.length; i++)
			data[i] = in.readInt();
	}

	public final int[] getData() {
		return data;
	}

	/**
	 * Returns the slot for a kind, adding a slot with no colours yet. Slots stay valid until
	 * releaseResources().
	 */
	public static int resolveId(int type) {
		for (int i = palettes.size(); i-- > 0;)
			if (((int[][]) palettes.elementAt(i))[0][0] == type)
				return i;
		palettes.addElement(new int[][] { { type }, null });
		return palettes.size() - 1;
	}

	public static void loadResources() {
		try {
			ResourceManager.flush();
			int i = palettes.size();
			while (i-- > 0)
				ResourceManager.request(((int[][]) palettes.elementAt(i))[0][0], 1);
			ResourceManager.flush();
			i = palettes.size();
			while (i-- > 0) {
				int[][] palette = (int[][]) palettes.elementAt(i);
				byte[] bytes = ResourceManager.getData(palette[0][0]);
				// Four bytes per colour, big-endian: FF 00 80 00 gives 0xFF008000. A trailing
				// partial group is ignored.
				palette[1] = new int[bytes.length >> 2];
				for (int k = 0; k < palette[1].length; k++)
					palette[1][k] = (bytes[k << 2] & 0xff) << 24 | (bytes[(k << 2) + 1] & 0xff) << 16
							| (bytes[(k << 2) + 2] & 0xff) << 8 | bytes[(k << 2) + 3] & 0xff;
				ResourceManager.release(palette[0][0], 3);
			}
		} catch (Exception ex) {}
	}

	public static void releaseResources() {
		palettes.removeAllElements();
	}

	// tri = {{palette slot, z in segment, lateral place, kind}, triangles}; worldX / worldY / z: the strip's
	// camera-relative road centre and depth, projected as everywhere else: 120 + X * 80 / Z, 205 + Y * 80 / Z
	public static void drawModel(Graphics g, int[][] tri, int worldX, int worldY, int z) {
		int[] colours = ((int[][]) palettes.elementAt(tri[0][0]))[1];
		int[] d = tri[1];
		int x = worldX + tri[0][2];
		for (int i = 0; i < d.length; i += 10) {
			// Callers keep z positive, so with z ahead >= 0 no vertex depth is zero.
			int z1 = z + d[i + 3];
			int z2 = z + d[i + 6];
			int z3 = z + d[i + 9];
			g.setColor(colours[d[i]]);
			// Model y points up and screen y down, hence worldY minus y. A vertex at X 40 and
			// depth 160 lands at 120 + 40 * 80 / 160 = 140.
			g.fillTriangle(120 + (x + d[i + 1]) * 80 / z1, 205 + (worldY - d[i + 2]) * 80 / z1,
					120 + (x + d[i + 4]) * 80 / z2, 205 + (worldY - d[i + 5]) * 80 / z2,
					120 + (x + d[i + 7]) * 80 / z3, 205 + (worldY - d[i + 8]) * 80 / z3);
		}
	}
}
