// Base of every object on a map: its type id and its animation codes.
public class MapObject {
	// Type id: indexes the sprite definitions and GameBase.imageMap.
	public int kind;
	// {current, previous} animation code.
	public byte[] animIndex = new byte[2];
}
