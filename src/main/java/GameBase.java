import javax.microedition.lcdui.Font;

// The static tables at the root of the game's class chain (GameUtil and the screens extend it).
public class GameBase {
	// The small, medium and large fonts; GameUtil's static block fills them.
	public static Font[] fonts;
	// {dx, dy} of each outline copy: the first two rows for outline width 1, four for 2, all eight
	// for 4.
	public static int[][] outlineOffsets = new int[][] {
		{ -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 } };

    // Global image indices of each sprite kind: entry n is the image that local image n of the
    // kind's parts (partRects[part][0]) draws from. Image N is the PNG file /data/img/N.mid.
    public static short[][] imageMap = new short[173][];
    // Images that are never freed: the hero's body, the loading figures and the equipped weapon.
    public static int[] keptImages = new int[] { 0, 16, 36 };
    // The sprite of each load group; its UI screens (groupScreens) draw their sprite rows from it.
    // 0 hero, 1 menus and selection, 2 main-menu dialogs, 3 in-game and pause menus, 4 town shops,
    // 5 stage results, 6 area results and the victory banner, 7 play HUD, 8 item icons.
    public static int[] setIds = new int[] { 0, 152, 165, 166, 167, 168, 169, 172, 96 };
    // The UI screens (/data/ui/ui_N.mid) each load group brings in; every screen is in one group.
    public static byte[][] groupScreens = new byte[][] {
        {},
        { 44, 45, 46, 47, 48, 51, 57, 70, 71 },
        { 55, 56 },
        { 0, 1, 2, 10, 53, 54 },
        { 11, 12, 13, 14, 15, 16, 17, 18, 21, 22, 23, 24, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
          37, 38, 39, 40, 41, 42, 43, 62, 63, 64, 65, 66, 67, 69, 73, 78 },
        { 49 },
        { 50, 52 },
        { 3, 4, 5, 6, 7, 25, 26, 58, 59, 60, 61, 72, 74, 75, 76, 77 },
        {} };
    // Name of the definition file /data/mid/<name>_act.mid of each sprite kind: the kind number.
    public static String[] actorFileNames = new String[173];
    // The tutorial message boxes (GameScreen2.drawStringList), by gameFlags[64].
    public static String[][] hintLines = new String[][] {
        { "Bạn có vũ khí mới!", "Phím 7 để đổi", "vũ khí." },
        { "Đây là căn cứ.", "Đến các quầy và", "nhấn 5 để vào." },
        { "Cửa hàng vũ khí:", "nhấn 5 để mua", "và bán vũ khí." },
        { "Quầy nâng cấp:", "nhấn 5 để nâng", "cấp vũ khí." },
        { "Vòng quay may mắn:", "nhấn 5 để thử", "vận may." },
        { "Quầy trang bị:", "nhấn 5 để thay", "trang bị." },
        { "Bạn có áo giáp!", "Thanh phía trên", "là độ bền giáp." },
        { "Phím 4, 6 để", "di chuyển.", "Phím 1, 2, 3 để", "nhảy qua vật cản." },
        { "Phím 5 để bắn.", "Hãy tiêu diệt", "kẻ địch!" },
        { "Phím 8 để nằm", "xuống tránh đạn", "và nhặt đồ." },
        { "Phím 9 để nhào", "lộn về phía trước." },
        { "Phím 0 để ném", "lựu đạn." } };
    // The three captions typed out over the intro animation.
    public static String[][] introCaptions = new String[][] {
        { "Bọn khủng bố đã", "chiếm thành phố và", "bắt nhiều con tin." },
        { "Ba chiến binh của", "đội đặc nhiệm được", "cử đi giải cứu." },
        { "Hãy tiêu diệt chúng", "và mang hòa bình", "trở lại!" } };

    static {
        // Every kind 0 to 172 gets its image list and its file name here, so kind 12 reads
        // /data/mid/12_act.mid.
        for (int k = 0; k < imageMap.length; k++) {
            imageMap[k] = imagesOf(k);
            actorFileNames[k] = String.valueOf(k);
        }
    }

    /**
     * The tests run in order and the first match wins: kinds 64 to 67 also lie in 57 to 73 but
     * take image 13. A kind that matches nothing gets an empty list and draws from no image.
     */
    private static short[] imagesOf(int kind) {
        // The hero and its overlay (kind 1, the player's children) share the body sheet and the
        // equipped weapon image, which loadWeaponImage swaps.
        if (kind == 0 || kind == 1) {
            return new short[] { 0, 36 };
        }
        // Enemies, bosses and exits: five kinds to a sheet, images 24 to 34.
        if (kind >= 2 && kind <= 56) {
            // Integer division groups the kinds in fives: kinds 2 to 6 give image 24, and kind 56
            // gives 24 + 54 / 5 = 34.
            return new short[] { (short) (24 + (kind - 2) / 5) };
        }
        // Health, grenade and ammo pickups.
        if (kind >= 64 && kind <= 67) {
            return new short[] { 13 };
        }
        // Town people and the other actors.
        if (kind >= 57 && kind <= 73) {
            return new short[] { 35 };
        }
        // Tile sets, one per map style.
        if (kind >= 74 && kind <= 78) {
            // Kind 74 gives image 6 and kind 78 gives image 10.
            return new short[] { (short) (6 + kind - 74) };
        }
        // Muzzle flashes of the eight weapon kinds.
        if (kind >= 82 && kind <= 89) {
            return new short[] { 12 };
        }
        // Shots and grenades.
        if (kind >= 90 && kind <= 94 || kind == 106) {
            // && binds tighter than ||, so this reads as kinds 90 to 94, or kind 106.
            return new short[] { 11 };
        }
        // Map objects: crates, barrels, vehicles.
        if (kind >= 97 && kind <= 117) {
            return new short[] { 15 };
        }
        // Shop kiosks.
        if (kind >= 132 && kind <= 134 || kind >= 154 && kind <= 156 || kind == 170 || kind == 171) {
            // As above, each && pair is one range: 132 to 134, 154 to 156, and then 170 and 171.
            return new short[] { 14 };
        }
        switch (kind) {
            case 79:
                return new short[] { 1 };
            case 80:
                return new short[] { 4 };
            case 81:
                return new short[] { 5 };
            case 95:
                return new short[] { 2 };
            case 96:
                return new short[] { 3 };
            case 152:
                return new short[] { 17 };
            case 160:
            case 161:
                return new short[] { 16 };
            case 165:
                return new short[] { 18 };
            case 166:
                return new short[] { 19 };
            case 167:
                return new short[] { 20 };
            case 168:
                return new short[] { 21 };
            case 169:
                return new short[] { 22 };
            case 172:
                return new short[] { 23 };
            default:
                // Kinds in the gaps, such as 118 to 131, end here with no images.
                return new short[0];
        }
    }

    // Name and map description of each area of the stage map, by area id (10 is the base, which
    // has no description); drawn by GameScreen's sub-state 6.
    public static String[] stageNames = new String[] {
        "Trại huấn luyện", "Bìa rừng", "Làng bỏ hoang", "Bờ sông", "Đầm lầy",
        "Hẻm núi", "Nhà máy cũ", "Sân bay", "Cảng biển", "Pháo đài", "Căn cứ" };
    /**
     * Indexed by area id like stageNames, so both arrays must keep the same length and order. The
     * empty last entry is the base's.
     */
    public static String[] stageDescriptions = new String[] {
        "Nơi tân binh tập bắn, nhảy và ném lựu đạn trước khi ra chiến trường.",
        "Quân địch phục kích dọc con đường mòn trong rừng. Hãy tiến lên và mở đường.",
        "Ngôi làng đã bị địch chiếm đóng. Dọn sạch từng căn nhà.",
        "Thuyền địch canh giữ bến sông. Đừng để bị bao vây.",
        "Bùn lầy làm chậm bước chân. Coi chừng những tay súng ẩn nấp.",
        "Con đường hẹp giữa hai vách đá, pháo địch bắn xuống từ trên cao.",
        "Kho vũ khí của địch nằm sâu trong nhà máy. Hãy phá hủy nó.",
        "Địch đang chở quân tiếp viện tới. Chiếm lấy đường băng.",
        "Tàu hàng chở đầy đạn dược. Chặn đứng chúng ngay tại cảng.",
        "Sào huyệt cuối cùng của kẻ thù. Kết thúc cuộc chiến tại đây.",
        "" };
}
