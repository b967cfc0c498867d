/**
 * Plain holder for one ranking row: a name, its position and its score.
 */
public final class RankEntry {

	public String name;
	public int position;
	public int score;
}
