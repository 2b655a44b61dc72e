#!/usr/bin/env python3
"""Writes the menu screens /data/ui/ui_N.mid under src/main/resources.

A screen file is an int table (GameUtil.readIntTable) followed by a string table
(GameUtil.readStrings); label i belongs to row i. GameScreen2.drawScreenParts draws the rows in
order, so a fill row listed before a text row is behind it. Row layouts:
  text      {2, off, x, y, anchor, colour, outline width, outline colour}
  clipped   {4, off, x, y, anchor, colour, outline width, outline colour, 0, clip y, clip height}
  rect      {6, off, x, y, w, h, colour}       (drawRect)
  fill      {7, off, x, y, w, h, colour}       (fillRect)
  point     {6, 1, 0, x, y, 0, 0}               (never drawn: a position read by the game)
off != 0 hides a row. GameScreen3.applySceneVariant fills in the values and moves the cursor
highlight; the labels written here are what a screen shows before that (and the fixed texts).
The row numbers it writes are the ones noted at each screen below.

Screen 240 x 320; the menu font is about 16 px high.
Run from the project root: python3 tools/gen_ui.py
"""
import os
import re
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources',
                    'data', 'ui')

# Anchor indexes into GameScreen2.anchors {20, 6, 36, 17, 33, 24, 10, 40}; 6 and 10 (VCENTER)
# are not valid for drawString, so only these are used.
TL, BL, TC, BC, TR, BR = 0, 2, 3, 4, 5, 7

# Colours.
HEADER = 0x1E3250     # title and soft-key bars
TITLE = 0xFFD24A      # titles, the selected entry
TEXT = 0xFFFFFF
VALUE = 0x9FE8FF      # numbers and names filled in by the game
HINT = 0x9A9A9A       # key hints
GOOD = 0x66FF66
BAD = 0xFF6060
LOCK = 0x707070
HL_FILL = 0x2A4F8C    # cursor highlight
HL_LINE = 0xFFD24A
FRAME = 0x4A6A9A
BLACK = 0x000000

# The five-line list (screens 58 and 2): line i at LIST_Y + i * LIST_DY.
LIST_Y, LIST_DY = 62, 24


class Screen:
    def __init__(self, number):
        self.number = number
        self.rows = []
        self.labels = []

    def add(self, row, label=''):
        self.rows.append(row)
        self.labels.append(label)
        return len(self.rows) - 1

    def text(self, x, y, anchor, colour, label='', on=True, outline=0, outline_colour=BLACK):
        return self.add([2, 0 if on else 1, x, y, anchor, colour, outline, outline_colour], label)

    def clipped(self, x, y, anchor, colour, label, clip_y, clip_h, on=True):
        return self.add([4, 0 if on else 1, x, y, anchor, colour, 0, BLACK, 0, clip_y, clip_h], label)

    def rect(self, x, y, w, h, colour, on=True):
        return self.add([6, 0 if on else 1, x, y, w, h, colour])

    def fill(self, x, y, w, h, colour, on=True):
        return self.add([7, 0 if on else 1, x, y, w, h, colour])

    def point(self, x, y):
        return self.add([6, 1, 0, x, y, 0, 0])

    def at(self, index):
        """Checks that the next row gets `index` (the number the game code uses)."""
        assert len(self.rows) == index, 'screen %d: row %d expected, next is %d' % (
            self.number, index, len(self.rows))
        return self

    def data(self):
        out = struct.pack('>h', len(self.rows))
        for row in self.rows:
            out += struct.pack('>h', len(row)) + b''.join(struct.pack('>i', v) for v in row)
        out += struct.pack('>h', len(self.labels))
        for label in self.labels:
            units = label.encode('utf-16-be')
            assert len(units) // 2 <= 127, 'label too long: ' + label
            out += struct.pack('>b', len(units) // 2) + units
        return out


SCREENS = {}


def screen(number):
    s = Screen(number)
    SCREENS[number] = s
    return s


# ---- Shared pieces ----

def frame(s, title, left='', right=''):
    """Rows 0-4: title bar, title, soft-key bar, left and right soft-key labels."""
    s.at(0).fill(0, 0, 240, 24, HEADER)
    s.text(120, 4, TC, TITLE, title)
    s.fill(0, 298, 240, 22, HEADER)
    s.text(4, 317, BL, TEXT, left, on=bool(left))
    s.text(236, 317, BR, TEXT, right, on=bool(right))


def tabs(s, tab):
    """Rows 0-7 of the in-game menu tabs: bar, tab highlight, three tab names, soft-key bar, keys."""
    s.at(0).fill(0, 0, 240, 24, HEADER)
    s.fill(2 + tab * 80, 2, 76, 20, HL_FILL)
    for i, name in enumerate(('Nhân vật', 'Trang bị', 'Thành tích')):
        s.text(40 + i * 80, 4, TC, TITLE if i == tab else HINT, name)
    s.fill(0, 298, 240, 22, HEADER)
    s.text(4, 317, BL, TEXT, '', on=False)
    s.text(236, 317, BR, TEXT, 'Thoát')


def highlight(s, x, y, w, h):
    """Two rows: the cursor fill and its outline (applySceneVariant moves both)."""
    s.fill(x, y, w, h, HL_FILL)
    s.rect(x, y, w, h, HL_LINE)


def list_highlight(s, line=0):
    highlight(s, 6, LIST_Y + line * LIST_DY - 3, 228, 22)


def item_block(s, name_y, line_y, sample):
    """Seven rows: an item's name and six lines about it (GameScreen3.showItem)."""
    s.text(120, name_y, TC, TITLE, sample[0])
    for k in range(6):
        label = sample[k + 1] if k + 1 < len(sample) else ''
        s.text(16, line_y + 20 * k, TL, TEXT, label, on=bool(label))


SAMPLE_WEAPON = ('Súng trường +2', 'Sát thương: 12 x3', 'Chí mạng: 10%', 'Băng đạn: 12/12, dự trữ 120',
                 'Thưởng: không', '', 'Cấp yêu cầu: 1')
SAMPLE_BAG = ('Túi lựu đạn', 'Lựu đạn: 5/5', 'Sức nổ: 40', 'Mỗi lần ném: 1', 'Cấp yêu cầu: 1',
              'Giá bán: 50')


def message_lines(s, first_y, count, step=24, sample=()):
    for k in range(count):
        label = sample[k] if k < len(sample) else ''
        s.text(120, first_y + step * k, TC, TEXT, label, on=bool(label))


# ---- In-game menu tabs (sub-state 18) ----

# 0 hero sheet. 8 name; 9-17 lines; 18 hint.
s = screen(0)
tabs(s, 0)
s.at(8).text(120, 30, TC, TITLE, 'Dũng')
for k, label in enumerate(('Cấp độ: 1', 'Máu: 100/100', 'Kinh nghiệm: 0/60', 'Vũ khí: Súng trường',
                           'Vũ khí 2: trống', 'Lựu đạn: 5/5', 'Giáp: không có', 'Vàng: 2000',
                           'Vị trí: Căn cứ')):
    s.text(24, 56 + 22 * k, TL, TEXT, label)
s.at(18).text(120, 276, TC, HINT, '4/6: Đổi trang')

# 1 equipment (with list 58). 8-9 highlight; 10 caption; 11-12 hints.
s = screen(1)
tabs(s, 1)
s.at(8)
list_highlight(s)
s.at(10).text(120, 32, TC, VALUE, 'Trang bị của Dũng')
s.text(120, 190, TC, HINT, '0: Xem chi tiết')
s.text(120, 276, TC, HINT, '2/8: Chọn  4/6: Đổi trang')

# 2 records. 8-9 highlight; 10 caption; 11 frame; 12-16 area names; 17-21 totals; 22 hint; 23 sum.
s = screen(2)
tabs(s, 2)
s.at(8)
list_highlight(s)
s.at(10).text(120, 32, TC, VALUE, 'Điểm cao theo khu vực')
s.rect(4, 56, 231, 124, FRAME)
for i in range(5):
    s.at(12 + i).text(12, LIST_Y + LIST_DY * i, TL, TEXT,
                      ('Trại huấn luyện', 'Bìa rừng', 'Làng bỏ hoang', 'Bờ sông', 'Đầm lầy')[i])
for i in range(5):
    s.at(17 + i).text(228, LIST_Y + LIST_DY * i, TR, VALUE, '0')
s.at(22).text(120, 276, TC, HINT, '2/8: Chọn  4/6: Đổi trang')
s.at(23).text(120, 190, TC, VALUE, 'Tổng: 0')

# ---- Detail pages and their overlays ----

# 3 weapon detail page (with 59). 5 hint.
s = screen(3)
frame(s, 'Thông tin vũ khí', '', 'Trở lại')
s.at(5).text(120, 276, TC, HINT, '0: Trở lại')

# 7 equipment detail page (with 61). 5 price; 6 hint.
s = screen(7)
frame(s, 'Thông tin trang bị', '', 'Trở lại')
s.at(5).text(120, 206, TC, VALUE, '', on=False)
s.at(6).text(120, 276, TC, HINT, '0: Trở lại')

# 59 weapon detail, 61 item detail: 0 caption; 1-7 item block.
for number, sample in ((59, SAMPLE_WEAPON), (61, SAMPLE_BAG)):
    s = screen(number)
    s.at(0).text(120, 28, TC, HINT, 'Dũng - Vũ khí 1' if number == 59 else 'Dũng - Lựu đạn')
    s.at(1)
    item_block(s, 50, 76, sample)

# 12 / 73: a slot of the equipment menu (with 59 / 61). 5 hint.
for number, title in ((12, 'Vũ khí đang dùng'), (73, 'Trang bị đang dùng')):
    s = screen(number)
    frame(s, title, 'Thay', 'Trở lại')
    s.at(5).text(120, 276, TC, HINT, '5: Thay bằng đồ trong kho')

# ---- Lists: 58 is the list drawn over the page screens 1, 6, 11, 18, 21, 24 and 76 ----

# 58: 0 frame; 1-5 names; 6-10 values; 11 empty-list text.
s = screen(58)
s.at(0).rect(4, 56, 231, 124, FRAME)
for i, label in enumerate(('Súng trường', 'Vũ khí 2: trống', 'Túi lựu đạn', 'Giáp: trống',
                           'Phụ kiện: trống')):
    s.text(12, LIST_Y + LIST_DY * i, TL, TEXT, label)
for i, label in enumerate(('12/120', '', '5/5', '', '')):
    s.text(228, LIST_Y + LIST_DY * i, TR, VALUE, label, on=bool(label))
s.at(11).text(120, 110, TC, LOCK, 'Trống', on=False)

# 6 and 76 warehouse over the field. 5-6 highlight; 7 count; 8 hint; 9 gold.
for number in (6, 76):
    s = screen(number)
    frame(s, 'Nhà kho', 'Bán', 'Đóng')
    s.at(5)
    list_highlight(s)
    s.at(7).text(120, 32, TC, VALUE, 'Kho: 0/10')
    s.text(120, 190, TC, HINT, '0: Xem chi tiết')
    s.text(120, 212, TC, VALUE, 'Vàng: 2000')

# 11 equipment menu slots (with 58). 5-6 highlight; 7 caption; 8 hint; 9 count.
s = screen(11)
frame(s, 'Trang bị', 'Thay', 'Thoát')
s.at(5)
list_highlight(s)
s.at(7).text(120, 32, TC, VALUE, 'Dũng - Cấp 1')
s.text(120, 190, TC, HINT, '0: Chi tiết  4/6: Nhà kho')
s.text(120, 212, TC, VALUE, 'Kho: 0/10')

# 18 equipment menu warehouse (with 58). 5-6 highlight; 7 count; 8 hint.
s = screen(18)
frame(s, 'Nhà kho', '', 'Thoát')
s.at(5)
list_highlight(s)
s.at(7).text(120, 32, TC, VALUE, 'Kho: 0/10')
s.text(120, 190, TC, HINT, '0: Chi tiết  4/6: Trang bị')

# 21 dealer buy page, 24 sell page (with 58; 21 also with 78).
# 5 page highlight; 6-7 page names; 8-9 highlight; 10 hint; 11 gold; 12 warehouse count (24).
for number, page in ((21, 0), (24, 1)):
    s = screen(number)
    frame(s, 'Cửa hàng vũ khí', 'Mua' if page == 0 else 'Bán', 'Thoát')
    s.at(5).fill(42 + page * 80, 28, 76, 22, HL_FILL)
    s.text(80, 31, TC, TITLE if page == 0 else HINT, 'Mua')
    s.text(160, 31, TC, TITLE if page == 1 else HINT, 'Bán')
    s.at(8)
    list_highlight(s)
    s.at(10).text(120, 186, TC, HINT, '0: Chi tiết  4/6: Mua/Bán')
    s.text(120, 206, TC, VALUE, 'Vàng: 2000')
    if page == 1:
        s.at(12).text(120, 226, TC, VALUE, 'Kho: 0/10')

# 78 shop tier (over 21): 0 tier.
s = screen(78)
s.at(0).text(120, 226, TC, VALUE, 'Hạng cửa hàng: 1')

# 22 buy confirm (with 61): 5 question; 6 price; 7 gold.
s = screen(22)
frame(s, 'Mua hàng', 'Mua', 'Hủy')
s.at(5).text(120, 204, TC, TEXT, 'Mua món này?')
s.text(120, 226, TC, VALUE, 'Giá: 0')
s.text(120, 248, TC, VALUE, 'Vàng: 2000')

# 23 dealer results (with 61): 5-7 message lines.
s = screen(23)
frame(s, 'Cửa hàng vũ khí', 'Tiếp tục', '')
s.at(5)
message_lines(s, 204, 3, 22, ('Đã mua!',))

# 25 sell confirm, 26 sold (with 61): 5-7 lines.
s = screen(25)
frame(s, 'Bán đồ', 'Bán', 'Hủy')
s.at(5)
message_lines(s, 204, 3, 22, ('Bán món này?', 'Giá bán: 0', 'Vàng: 2000'))
s = screen(26)
frame(s, 'Bán đồ', 'Tiếp tục', '')
s.at(5)
message_lines(s, 204, 3, 22, ('Đã bán!', '+0 vàng', 'Vàng: 2000'))

# ---- Equipment menu (sub-state 25) ----

# 13 result: 5-6 message lines.
s = screen(13)
frame(s, 'Trang bị', 'Tiếp tục', '')
s.at(5)
message_lines(s, 130, 2, 22, ('Đã thay trang bị!',))

# 14-17 choosing from the warehouse (with 62 / 63): 5 position; 6 hint.
for number, title in ((14, 'Chọn vũ khí'), (15, 'Chọn áo giáp'), (16, 'Chọn túi lựu đạn'),
                      (17, 'Chọn phụ kiện')):
    s = screen(number)
    frame(s, title, 'Trang bị', 'Trở lại')
    s.at(5).text(120, 252, TC, VALUE, '< 1/1 >')
    s.text(120, 276, TC, HINT, '4/6: Đổi lựa chọn')

# 62 / 63 the candidate: 0 caption; 1-7 item block; 8 what the slot holds; 9 level warning.
for number, sample in ((62, SAMPLE_WEAPON), (63, SAMPLE_BAG)):
    s = screen(number)
    s.at(0).text(120, 28, TC, HINT, 'Trong nhà kho')
    s.at(1)
    item_block(s, 50, 76, sample)
    s.at(8).text(120, 200, TC, HINT, 'Đang dùng: trống')
    s.text(120, 222, TC, BAD, '', on=False)

# ---- Upgrade shop (sub-state 15) ----

# 27 weapon, 28/29 upgraded, 30 refused. 5 caption; 6-12 item block; 13-14 message.
for number in (27, 28, 29, 30):
    s = screen(number)
    frame(s, 'Nâng cấp vũ khí', 'Nâng cấp' if number == 27 else '',
          'Thoát' if number == 27 else '')
    s.at(5).text(120, 28, TC, HINT, 'Dũng - Vũ khí 1')
    s.at(6)
    item_block(s, 50, 76, SAMPLE_WEAPON)
    s.at(13).text(120, 204, TC, GOOD, 'Nâng cấp thành công!', on=number != 27)
    s.text(120, 226, TC, VALUE, '', on=False)

# 64 the upgrade (over 27): 0 level; 1 damage; 2 fee; 3 gold; 4 hint.
s = screen(64)
s.at(0)
message_lines(s, 200, 4, 20, ('Nâng cấp: 0/9', 'Sát thương: 12 -> 13', 'Phí: 50', 'Vàng: 2000'))
s.at(4).text(120, 280, TC, HINT, '7: Đổi vũ khí')

# 65 soft keys of the upgrade and lucky-draw pages: 0 left; 1 right.
s = screen(65)
s.at(0).text(4, 317, BL, TEXT, 'Tiếp tục')
s.text(236, 317, BR, TEXT, '', on=False)

# ---- Lucky draw (sub-state 17) ----

# 31 categories (with 66): 5-6 highlight; 7 caption; 8-9 hints; 10 gold; 11 warehouse.
s = screen(31)
frame(s, 'Vòng quay may mắn', 'Quay', 'Thoát')
s.at(5)
highlight(s, 20, 60, 200, 30)
s.at(7).text(120, 32, TC, VALUE, 'Chọn loại vũ khí')
s.text(120, 180, TC, HINT, 'Quay miễn phí, trúng thì')
s.text(120, 198, TC, HINT, 'mới phải trả tiền mua.')
s.text(120, 230, TC, VALUE, 'Vàng: 2000')
s.text(120, 252, TC, VALUE, 'Kho: 0/10')

# 66 the three categories of the hero: 0-2.
s = screen(66)
for i, label in enumerate(('Súng trường', 'Tiểu liên', 'Súng phun lửa')):
    s.at(i).text(120, 67 + 36 * i, TC, TEXT, label)

# 33 notices: 5-6 lines.
s = screen(33)
frame(s, 'Vòng quay may mắn', 'Tiếp tục', '')
s.at(5)
message_lines(s, 130, 2, 22, ('Nhà kho đã đầy!', 'Hãy bán bớt đồ trong kho.'))

# 34 spinning, 35 stopping (the reel is drawn over them in x 23-213, y 121-237).
# 5 category; 6 status; 7 reel frame; 8 stop line; 9-12 reel names; 13 gold; 14 hint;
# 15 the name on the stop line (above the reel); 16-17 stop-line marks beside the reel.
for number in (34, 35):
    s = screen(number)
    frame(s, 'Vòng quay may mắn', '', '')
    s.at(5).text(120, 32, TC, VALUE, 'Loại: Súng trường')
    s.text(120, 60, TC, TITLE, 'Đang quay...' if number == 34 else 'Đang dừng...')
    s.rect(22, 120, 192, 118, FRAME)
    s.rect(24, 170, 188, 42, HL_LINE)
    for k in range(4):
        s.at(9 + k).clipped(120, 144 + 39 * k, TC, TEXT, 'Súng trường', 121, 116)
    s.at(13).text(120, 248, TC, VALUE, 'Vàng: 2000')
    s.text(120, 276, TC, HINT, 'Nhấn 5 để dừng' if number == 34 else '', on=number == 34)
    s.at(15).text(120, 92, TC, TEXT, 'Súng trường')
    s.fill(12, 186, 9, 11, HL_LINE)
    s.fill(216, 186, 9, 11, HL_LINE)

# 36 the weapon won (with 69).
s = screen(36)
frame(s, 'Bạn trúng thưởng!', 'Mua', 'Bỏ qua')

# 69: 0 caption; 1-7 item block; 8 price; 9 current weapon; 10 level warning.
s = screen(69)
s.at(0).text(120, 28, TC, HINT, 'Vũ khí trúng thưởng')
s.at(1)
item_block(s, 50, 76, SAMPLE_WEAPON)
s.at(8).text(120, 200, TC, VALUE, 'Giá: 0')
s.text(120, 222, TC, HINT, 'Đang dùng: Súng trường')
s.text(120, 244, TC, BAD, '', on=False)

# 37-43 the steps after the draw (with 65), 32 (with 67): 5-8 message lines.
for number, sample in ((37, ('Súng trường', 'Giá: 0', 'Vàng: 2000', 'Mua vũ khí này?')),
                       (38, ('Không đủ tiền!',)), (39, ('Hủy lượt quay này?',)),
                       (40, ('Đã mua!',)), (41, ('Đã trang bị!',)),
                       (42, ('Bỏ qua vũ khí này?',)), (43, ('Quay lại chọn loại?',)),
                       (32, ('Quay thêm lần nữa?',))):
    s = screen(number)
    if number == 32:
        frame(s, 'Vòng quay may mắn', 'Quay', 'Thoát')
    else:
        frame(s, 'Vòng quay may mắn')
    s.at(5)
    message_lines(s, 100, 4, 24, sample)

# 67 (over 32): 0 gold; 1 warehouse.
s = screen(67)
s.at(0).text(120, 200, TC, VALUE, 'Vàng: 2000')
s.text(120, 222, TC, VALUE, 'Kho: 0/10')

# 68 the category of a draw (sent with the spin; screens 34/35 show it).
s = screen(68)
s.at(0).text(120, 32, TC, VALUE, 'Loại: Súng trường')

# ---- Hero selection (sub-states 12-14) ----

# 44 choose (with 57, 70), 45 weapons (with 71): 5-6 highlight; 7-9 hero names; 10 hint.
for number, title, right, hint in ((44, 'Chọn nhân vật', 'Vũ khí', '4/6: Đổi  5: Chọn'),
                                   (45, 'Vũ khí nhân vật', 'Trở lại', '7: Đổi vũ khí  4/6: Nhân vật')):
    s = screen(number)
    frame(s, title, 'Chọn', right)
    s.at(5)
    highlight(s, 6, 30, 76, 24)
    for i, name in enumerate(('Dũng', 'Hoa', 'Sơn')):
        s.at(7 + i).text(44 + 76 * i, 34, TC, TITLE if i == 0 else TEXT, name)
    s.at(10).text(120, 276, TC, HINT, hint)

# 46 chosen (with 57): 5 line.
s = screen(46)
frame(s, 'Sẵn sàng')
s.at(5).text(120, 150, TC, TEXT, 'Chuẩn bị xuất kích!')

# 57 the hero: 0 name; 1 role; 2 chosen.
s = screen(57)
s.at(0).text(120, 68, TC, TITLE, 'Dũng')
s.text(120, 90, TC, HINT, 'Lính xung kích')
s.text(120, 250, TC, GOOD, 'Đã chọn!', on=False)

# 70 the hero's numbers: 0-5 lines.
s = screen(70)
for k, label in enumerate(('Cấp độ: 1', 'Máu: 100/100', 'Kinh nghiệm: 0/60', 'Vũ khí: Súng trường',
                           'Vũ khí 2: trống', 'Lựu đạn: 5/5')):
    s.at(k).text(30, 118 + 20 * k, TL, TEXT, label)

# 71 a weapon of the hero: 0 caption; 1-7 item block.
s = screen(71)
s.at(0).text(120, 64, TC, HINT, 'Vũ khí 1/2')
s.at(1)
item_block(s, 86, 110, SAMPLE_WEAPON)

# ---- Campaign, stage map, map list ----

# 51 campaigns: 5-6 highlight; 7-9 names; 10-12 tiers; 13 hint.
s = screen(51)
frame(s, 'Chọn chiến dịch', 'Chọn', '')
s.at(5)
highlight(s, 20, 64, 200, 44)
for i in range(3):
    s.at(7 + i).text(120, 70 + 50 * i, TC, TEXT, 'Chiến dịch %d' % (i + 1))
for i in range(3):
    s.at(10 + i).text(120, 88 + 50 * i, TC, HINT, ('Tân binh', 'Chưa mở', 'Chưa mở')[i])
s.at(13).text(120, 250, TC, HINT, '2/8: Chọn  5: Bắt đầu')

# 47 stage map. The map is x 23-215, y 54-177 (GameScreen2 draws the cross-hair to those
# edges). 5 map background; 6 map frame; 7-17 area markers (area a is row 7 + a, 10 the base);
# 18 hero; 19 level; 20 campaign; 21-22 note on the selected area; 23-24 new-area notice box
# and text; 25-35 marker positions (area a is row 25 + a: [3] x, [4] y); 36 the new area's name;
# 37 notice box outline; 38 notice key hint. The notice sits under the map, where the name and
# description of the selected area go when there is no notice.
# Areas 0-3 and the base are on the left (their name is drawn to the right of the marker),
# areas 4-9 on the right (name to the left); the base stays above y 151.
AREA_XY = ((40, 64), (70, 92), (44, 118), (92, 160), (150, 148), (184, 124), (150, 100),
           (200, 84), (172, 62), (208, 162), (36, 142))
s = screen(47)
frame(s, 'Bản đồ tác chiến', 'Chọn', 'Trở lại')
s.at(5).fill(23, 53, 193, 125, 0x0C1C2C)
s.rect(22, 52, 194, 126, FRAME)
for a, (x, y) in enumerate(AREA_XY):
    s.at(7 + a).fill(x - 3, y - 3, 7, 7, 0x4080FF if a == 10 else (0x40C040 if a == 0 else LOCK))
s.at(18).text(8, 192, TL, TITLE, 'Dũng')
s.text(8, 212, TL, VALUE, 'Cấp 1')
s.text(8, 232, TL, VALUE, 'Tân binh')
s.text(97, 196, TL, HINT, 'Mua bán, nâng cấp,')
s.text(97, 214, TL, HINT, 'thay trang bị.')
s.at(23).fill(92, 186, 146, 70, 0x101C30, on=False)
s.text(165, 190, TC, GOOD, 'Khu vực mới đã mở!', on=False)
for a, (x, y) in enumerate(AREA_XY):
    s.at(25 + a).point(x, y)
s.at(36).text(165, 210, TC, TITLE, 'Bìa rừng', on=False)
s.rect(92, 186, 146, 70, HL_LINE, on=False)
s.text(165, 234, TC, HINT, 'Nhấn 5 để tiếp tục', on=False)

# 48 the maps of an area: 5-6 highlight; 7-9 names; 10-12 records; 13 hint; 14 area total.
s = screen(48)
frame(s, 'Bìa rừng', 'Chọn', 'Trở lại')
s.at(5)
highlight(s, 10, 58, 220, 40)
for i in range(3):
    s.at(7 + i).text(20, 62 + 44 * i, TL, TEXT, 'Màn %d' % (i + 1))
for i in range(3):
    s.at(10 + i).text(20, 80 + 44 * i, TL, VALUE, 'Kỷ lục: 0' if i == 0 else 'Chưa mở')
s.at(13).text(120, 200, TC, HINT, '2/8: Chọn màn')
s.text(120, 226, TC, VALUE, 'Tổng khu vực: 0')

# ---- Results and banner ----

# 49 stage results: 5-11 lines.
s = screen(49)
frame(s, 'Kết quả', 'Tiếp tục', '')
s.at(5)
message_lines(s, 44, 7, 28, ('Bìa rừng - Màn 1', 'Dũng - Cấp 1', 'Điểm: 0', 'Kỷ lục: 0'))

# 50 area results: 5-8 lines.
s = screen(50)
frame(s, 'Hoàn thành khu vực', 'Tiếp tục', '')
s.at(5)
message_lines(s, 60, 4, 30, ('Bìa rừng', 'Khu vực đã hoàn thành!', 'Tổng điểm: 0',
                             'Nhấn 5 để tiếp tục'))

# 52 victory banner (revealed from the left, below y 140): 0 band; 1 title; 2-4 lines.
s = screen(52)
s.at(0).fill(0, 150, 240, 50, 0x7A1E1E)
s.clipped(120, 166, TC, TITLE, 'CHIẾN THẮNG!', 140, 180)
s.clipped(120, 214, TC, TEXT, 'Thành phố đã được giải cứu!', 140, 180)
s.clipped(120, 240, TC, TEXT, '', 140, 180, on=False)
s.clipped(120, 262, TC, HINT, '', 140, 180, on=False)

# ---- Main-menu and pause pages ----

# 10 pause menu: 5-6 highlight; 7-11 entries (GameScreen.pauseMenuEntries order).
s = screen(10)
frame(s, 'Tạm dừng', 'Chọn', 'Trở lại')
s.at(5)
highlight(s, 20, 76, 200, 26)
for i, label in enumerate(('Tiếp tục', 'Thiết lập', 'Trợ giúp', 'Lưu trò chơi', 'Về menu chính')):
    s.at(7 + i).text(120, 80 + 32 * i, TC, TITLE if i == 0 else TEXT, label)

# 53 help (from pause), 55 help / about (main menu). The help text is drawn over them from
# y 36, the about lines at y 40-100. 5 page; 6-8 tips; 9 version (about).
for number in (53, 55):
    s = screen(number)
    frame(s, 'Trợ giúp', '', 'Trở lại')
    s.at(5).text(120, 272, TC, VALUE, '< 1/3 >')
    message_lines(s, 208, 3, 18, ('Hạ địch để nhận vàng và', 'kinh nghiệm, lên cấp để', 'mạnh hơn.'))
    s.at(9).text(120, 150, TC, HINT, 'Phiên bản 1.0', on=False)
    for k in range(3):
        s.rows[6 + k][5] = HINT

# 54 / 56 settings (title and volume bars are drawn over them at y 60-115): 5 volume; 6 hint.
for number in (54, 56):
    s = screen(number)
    frame(s, 'Âm thanh', '', 'Trở lại')
    s.at(5).text(120, 132, TC, VALUE, 'Âm lượng: 2/4')
    s.text(120, 154, TC, HINT, '4: Giảm  6: Tăng')

# 74 message box (cheat offers are written over it from y 40; the save notice). 5-6 save notice.
s = screen(74)
frame(s, 'Thông báo', 'Đồng ý', 'Từ chối')
s.at(5).text(120, 110, TC, GOOD, 'Đã lưu trò chơi!', on=False)
s.text(120, 134, TC, HINT, 'Nhấn phím bất kỳ', on=False)

# 75 save page: 5-6 highlight; 7-8 entries; 9 note.
s = screen(75)
frame(s, 'Lưu trò chơi', 'Chọn', 'Trở lại')
s.at(5)
highlight(s, 40, 104, 160, 28)
s.at(7).text(120, 110, TC, TITLE, 'Lưu trò chơi')
s.text(120, 146, TC, TEXT, 'Trở lại')
s.text(120, 200, TC, HINT, 'Bản lưu cũ sẽ bị ghi đè.')

# 77 please wait (the text is drawn over it).
s = screen(77)
frame(s, 'Xin chờ')

# ---- Field overlays: HUD 4 and 60, boss bar 5, dialog 72 ----

# 4: 0 name; 1-3 hp bar (2 is the filled part); 4 hp; 5 level; 6-8 shield bar (7 filled).
s = screen(4)
s.at(0).text(3, 2, TL, TEXT, 'Dũng', outline=2)
s.fill(60, 6, 108, 7, 0x501010)
s.fill(60, 6, 108, 7, 0xE03C3C)
s.rect(59, 5, 109, 8, BLACK)
s.text(236, 2, TR, TEXT, '100/100', outline=2)
s.text(3, 17, TL, VALUE, 'Cấp 1', outline=2)
s.fill(60, 18, 108, 5, 0x102040, on=False)
s.fill(60, 18, 108, 5, 0x40A0FF, on=False)
s.rect(59, 17, 109, 6, BLACK, on=False)

# 60: 0 weapon and rounds; 1 grenades; 2 gold (in the base).
s = screen(60)
s.at(0).text(3, 32, TL, TEXT, 'Súng trường 12/120', outline=2)
s.text(236, 32, TR, TEXT, 'Lựu đạn 5', outline=2)
s.text(236, 17, TR, TITLE, '', on=False, outline=2)

# 5 boss bar: row 0 is the bar, [4] its width (GameScreen2 sets it from the boss's hp).
s = screen(5)
s.at(0).fill(13, 51, 214, 6, 0xE02020)
s.rect(12, 50, 215, 7, TEXT)
s.text(12, 58, TL, BAD, 'Trùm', outline=2)

# 72 dialog over the field: 0 box; 1 outline; 2-3 lines; 4-5 keys.
s = screen(72)
s.at(0).fill(20, 116, 200, 88, 0x101C30)
s.rect(20, 116, 200, 88, HL_LINE)
s.text(120, 124, TC, TITLE, 'Bạn đã gục ngã!')
s.text(120, 148, TC, TEXT, 'Hồi sinh và chiến đấu tiếp?')
s.text(28, 198, BL, TEXT, 'Hồi sinh')
s.text(212, 198, BR, TEXT, 'Về căn cứ')


# Every UI screen the load groups list (GameBase.groupScreens) and 68.
NUMBERS = list(range(0, 8)) + list(range(10, 19)) + list(range(21, 79))


def listed_screens():
    """The screen numbers in GameBase.groupScreens (each must have a file: unloadSprites reads it)."""
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java',
                        'GameBase.java')
    if not os.path.exists(path):
        return []
    src = open(path, encoding='utf-8').read()
    start = src.index('groupScreens = new byte[][] {')
    body = src[start:src.index('};', start)]
    body = body[body.index('{') + 1:]
    return [int(v) for v in re.findall(r'\d+', body)]


def main():
    absent = [n for n in listed_screens() if n not in NUMBERS]
    assert not absent, 'screens without a layout: %s' % absent
    os.makedirs(ROOT, exist_ok=True)
    for n in NUMBERS:
        assert n in SCREENS, 'no layout for screen %d' % n
        with open(os.path.join(ROOT, 'ui_%d.mid' % n), 'wb') as f:
            f.write(SCREENS[n].data())
    assert len(SCREENS[47].rows) > 35 and all(len(r) >= 5 for r in SCREENS[47].rows[25:36])
    assert SCREENS[5].rows[0][0] == 7 and len(SCREENS[5].rows[0]) >= 5
    print('wrote %d screens to %s' % (len(NUMBERS), os.path.normpath(ROOT)))


if __name__ == '__main__':
    main()
