// Enemies and map objects (kinds 2 to 78).
public class Party extends Entity {
}
