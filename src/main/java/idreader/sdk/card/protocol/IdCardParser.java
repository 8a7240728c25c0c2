/*
 * Decodes a raw identity-card record, a byte array holding fixed-width UTF-16LE text fields, into
 * setter calls on a DeviceInfo. parseIdCard is the entry point: it reads the marker byte at offset
 * 248 and passes the buffer to parseForeignCard for 'I' or parseExtendedIdCard for 'J', and parses
 * the resident layout itself for any other marker. Each parser decodes the whole buffer into one
 * string and cuts fields by char index, so char n occupies bytes 2n and 2n+1. Ethnicity codes
 * index ETHNIC_NAMES, three-letter nationality codes go through countryNameFromCode, and
 * bytesToInt reads big-endian unsigned integers from raw bytes.
 */
package idreader.sdk.card.protocol;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class IdCardParser {
	/**
	 * Holds 59 names: positions 0–55 match group codes 1–56, position 56 is reached by code 57,
	 * and the last two are reached only through the 97/98 remapping in parseIdCard.
	 */
	public static final String[] ETHNIC_NAMES = new String[] { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇",
			"克尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌兹别克", "俄罗斯",
			"鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺", "穿青衣", "其他", "外国血统中国籍人士" };

	public static void parseIdCard(
			byte[] cCardData,
			DeviceInfo info) throws UnsupportedEncodingException {
		// Because decoding is two bytes per char, every char offset below is half the byte offset,
		// and marker byte 248 is the low byte of char 124. A buffer shorter than 249 bytes throws
		// ArrayIndexOutOfBoundsException at the marker check. The values 73 and 74 are the ASCII
		// codes of 'I' and 'J', so the stored card type is the marker letter itself.
		String cardText = new String(cCardData, "UTF-16LE");
		// byte 248 holds the card type marker
		if (cCardData[248] == 73) {
			info.setCardType("I");
			parseForeignCard(cCardData, info);
		} else if (cCardData[248] == 74) {
			info.setCardType("J");
			parseExtendedIdCard(cCardData, info);
		} else {
			// Any marker other than 73 or 74 falls through to the resident layout, and the card
			// type is stored as a single space.
			info.setCardType(" ");
			// Each field is cut by char range, then NUL padding is removed and whitespace trimmed;
			// a buffer too short to reach char 109 throws StringIndexOutOfBoundsException partway
			// through, after some setters have already run.
			String Name = cardText.substring(0, 15).replace("\000", "").trim();
			info.setName(Name);
			String Sex = cardText.substring(15, 16).replace("\000", "").trim();
			// Only the code "1" gives 男; every other value, including a blank one, becomes 女.
			if (Sex.equals("1")) {
				Sex = "男";
			} else {
				Sex="女";
				
			}
			info.setSex(Sex);
			String people = cardText.substring(16, 18).replace("\000", "").trim();
			// The two chars must be digits, or parseInt throws NumberFormatException. Worked
			// mapping: code 97 gives 59 + 97 - 99 = 57, 其他, code 98 gives 58, and code 57 gives
			// index 56. Code 0, codes 60 through 96 and codes 99 and above land outside the array
			// and throw ArrayIndexOutOfBoundsException.
			int peopleId = Integer.parseInt(people);
			// Codes 1-56 name the groups in order; 97 (other) and 98 (foreign-blood citizens) name
			// the last two entries.
			people=ETHNIC_NAMES[peopleId >= 97 ? ETHNIC_NAMES.length + peopleId - 99 : peopleId-1];
			info.setNation(people);
			String birthYeah = cardText.substring(18, 22).replace("\000", "").trim();
			int birthYeah_i = Integer.parseInt(birthYeah);
			String birthMonth = cardText.substring(22, 24).replace("\000", "").trim();
			int birthMonth_i = Integer.parseInt(birthMonth);
			String birthDay = cardText.substring(24, 26).replace("\000", "").trim();
			int birthDay_i = Integer.parseInt(birthDay);
			// clear() zeroes the time-of-day fields, so the Date is midnight in the default time
			// zone. The month is lowered by one because Calendar months start at 0, so month chars
			// "03" become month 2. The default Calendar is lenient, so a month of 13 rolls into
			// the next year rather than failing.
			Calendar cl = Calendar.getInstance();
			cl.clear();
			cl.set(birthYeah_i, birthMonth_i-1, birthDay_i);
			Date BirthDay = cl.getTime();
			info.setBirthDate(BirthDay);
			String addr = cardText.substring(26, 61).replace("\000", "").trim();
			info.setHomeAddress(addr);
			String id = cardText.substring(61, 79).replace("\000", "").trim();
			info.setIdNumber(id);
			String dep = cardText.substring(79, 94).replace("\000", "").trim();
			info.setIssuer(dep);
			String sDateYeah = cardText.substring(94, 98).replace("\000", "").trim();
			String sDateMonth = cardText.substring(98, 100).replace("\000", "").trim();
			String sDateDay = cardText.substring(100, 102).replace("\000", "").trim();
			// The issue date is kept as text: chars "yyyy", "mm" and "dd" join as "yyyy.mm.dd",
			// and the digits are not checked.
			String StrartDate = String.format("%s.%s.%s",
					sDateYeah, sDateMonth, sDateDay);
			info.setStartDate(StrartDate);
			// All eight expiry chars are tested first: a non-expiring card stores 长期 plus NUL
			// padding, which strips down to that word. Any other value is split into year, month
			// and day and joined like the issue date.
			String eDateYeah = cardText.substring(102, 110).replace("\000", "").trim();
			if (eDateYeah.equals("长期")) {
				info.setEndDate("长期");
			} else {
				eDateYeah = cardText.substring(102, 106).replace("\000", "").trim();
				String eDateMonth = cardText.substring(106, 108).replace("\000", "").trim();
				String eDateDay = cardText.substring(108, 110).replace("\000", "").trim();
				String EndDate = String.format("%s.%s.%s",
						eDateYeah, eDateMonth, eDateDay);
				info.setEndDate(EndDate);
			}
		}
	}

	/**
	 * Same layout as the resident card through char 109, except that chars 16–17 (ethnicity) are
	 * not read. Chars 110–120 add two fields stored through setPassNumber and setIssueCount, so the
	 * data must cover 242 bytes.
	 */
	public static void parseExtendedIdCard(
			byte[] cCardData,
			DeviceInfo info) throws UnsupportedEncodingException {
		// Nothing here checks the marker, so a direct caller must supply a buffer that is already
		// known to use this layout.
		String cardText = new String(cCardData, "UTF-16LE");
		String Name = cardText.substring(0, 15).replace("\000", "").trim();
		info.setName(Name);
		String Sex = cardText.substring(15, 16).replace("\000", "").trim();
		if (Sex.equals("1")) {
			Sex = "男";
		} else {
			Sex = "女";
		}
		info.setSex(Sex);
		// Birth date, address, number, issuer and both dates use the same char positions and
		// conversions as the resident layout in parseIdCard.
		String birthYeah = cardText.substring(18, 22).replace("\000", "").trim();
		int birthYeah_i = Integer.parseInt(birthYeah);
		String birthMonth = cardText.substring(22, 24).replace("\000", "").trim();
		int birthMonth_i = Integer.parseInt(birthMonth);
		String birthDay = cardText.substring(24, 26).replace("\000", "").trim();
		int birthDay_i = Integer.parseInt(birthDay);
		Calendar cl = Calendar.getInstance();
		cl.clear();
		cl.set(birthYeah_i, birthMonth_i-1, birthDay_i);
		Date BirthDay = cl.getTime();
		info.setBirthDate(BirthDay);
		String addr = cardText.substring(26, 61).replace("\000", "").trim();
		info.setHomeAddress(addr);
		String id = cardText.substring(61, 79).replace("\000", "").trim();
		info.setIdNumber(id);
		String dep = cardText.substring(79, 94).replace("\000", "").trim();
		info.setIssuer(dep);
		String sDateYeah = cardText.substring(94, 98).replace("\000", "").trim();
		String sDateMonth = cardText.substring(98, 100).replace("\000", "").trim();
		String sDateDay = cardText.substring(100, 102).replace("\000", "").trim();
		String StrartDate = String.format("%s.%s.%s",
				sDateYeah, sDateMonth, sDateDay);
		info.setStartDate(StrartDate);
		String eDateYeah = cardText.substring(102, 110).replace("\000", "").trim();
		if (eDateYeah.equals("长期")) {
			info.setEndDate("长期");
		} else {
			eDateYeah = cardText.substring(102, 106).replace("\000", "").trim();
			String eDateMonth = cardText.substring(106, 108).replace("\000", "").trim();
			String eDateDay = cardText.substring(108, 110).replace("\000", "").trim();
			String EndDate = String.format("%s.%s.%s",
					eDateYeah, eDateMonth, eDateDay);
			info.setEndDate(EndDate);
		}
		// Both trailing fields are stored as trimmed raw text without any numeric parsing.
		String PassCheckID = cardText.substring(110, 119).replace("\000", "").trim();
		info.setPassNumber(PassCheckID);
		String issuesNum = cardText.substring(119, 121).replace("\000", "").trim();
		info.setIssueCount(issuesNum);
	}
	  public static void parseForeignCard(byte[] cCardData,
              DeviceInfo info)
		throws UnsupportedEncodingException
		{
			// Fields here are wider than in the resident layout: the name fills chars 0–59 and the
			// record runs to char 123, so the buffer must hold at least 248 bytes.
			String cardText = new String(cCardData, "UTF-16LE");
			// String.trim drops leading and trailing chars up to U+0020, NUL included, so trim is
			// what removes the end padding in these fields.
			String Name = cardText.substring(0, 60).replace("", "").trim();
			info.setName(Name);
			String Sex = cardText.substring(60, 61).replace("", "").trim();
			// The single sex char must be a digit, or parseInt throws NumberFormatException. Codes
			// 0, 1, 2 and 9 have names, and any other digit falls to 不详.
			int d = Integer.parseInt(Sex);
			switch (d){
			 case 0: 
				 Sex = "未知";
				 break;
			 case 1: 
				 Sex = "男";
			 break;
			 case 2: 
				 Sex = "女";
				 break;
			 case 9: 
				 Sex = "未说明";
				 break;
			 default: Sex="不详";
			}
			info.setSex(Sex);
			String idcard = cardText.substring(61, 76).replace("", "").trim();
			info.setIdNumber(idcard);
			// Chars 76–78 hold a three-letter code; a code that countryNameFromCode does not list
			// yields an empty country name.
			String countryCode = cardText.substring(76, 79).replace("", "").trim();
			info.setCountryName(countryNameFromCode(countryCode));
			String chineseName = cardText.substring(79, 94).replace("", "").trim();
			info.setChineseName(chineseName);
			// Unlike the resident layout, the eight issue-date chars are stored as one string with
			// no dots inserted.
			String effDate = cardText.substring(94, 102).replace("", "").trim();
			info.setStartDate(effDate);
			// NULs are stripped before the 长期 comparison, as in the resident parser; any other
			// value is stored as the raw eight chars.
			String eDateYeah = cardText.substring(102, 110).replace("\000", "").trim();
			if (eDateYeah.equals("长期")) {
				info.setEndDate("长期");
			} 
			else{
				String expDate = cardText.substring(102, 110).replace("", "").trim();
				info.setEndDate(expDate);
			}
			
			// In this layout the birth date follows the validity dates at chars 110–117, and it
			// converts through Calendar exactly as in parseIdCard.
			String birthYeah = cardText.substring(110, 114).replace("\000", "").trim();
			int birthYeah_i = Integer.parseInt(birthYeah);
			String birthMonth = cardText.substring(114, 116).replace("\000", "").trim();
			int birthMonth_i = Integer.parseInt(birthMonth);
			String birthDay = cardText.substring(116, 118).replace("\000", "").trim();
			int birthDay_i = Integer.parseInt(birthDay);
			Calendar cl = Calendar.getInstance();
			cl.clear();
			cl.set(birthYeah_i, birthMonth_i-1, birthDay_i);
			Date BirthDay = cl.getTime();
			info.setBirthDate(BirthDay);
			// The last two fields, chars 118–119 and 120–123, are stored as plain text.
			String cerVer = cardText.substring(118, 120).replace("", "").trim();
			info.setCertVersion(cerVer);
			String cerorg = cardText.substring(120, 124).replace("", "").trim();
			info.setIssuer(cerorg);
		}

	/**
	 * Compares the code, case-sensitively, against each listed three-letter code in turn and
	 * returns the Chinese name of the first match. An unlisted code returns the empty string, and
	 * a null code throws NullPointerException at the first equals.
	 */
	public static String countryNameFromCode(String str) {
		String CountryName = "";
		if (str.equals("AFG")) {
			CountryName = "阿富汗";
		} else if (str.equals("ALB")) {
			CountryName = "阿尔巴尼亚";
		} else if (str.equals("DZA")) {
			CountryName = "阿尔及利亚";
		} else if (str.equals("ASM")) {
			CountryName = "美属萨摩亚";
		} else if (str.equals("AND")) {
			CountryName = "安道尔";
		} else if (str.equals("AGO")) {
			CountryName = "安哥拉";
		} else if (str.equals("AIA")) {
			CountryName = "安圭拉";
		} else if (str.equals("ATA")) {
			CountryName = "南极洲";
		} else if (str.equals("ATG")) {
			CountryName = "安提瓜和巴布达";
		} else if (str.equals("ARG")) {
			CountryName = "阿根廷";
		} else if (str.equals("ARM")) {
			CountryName = "亚美尼亚";
		} else if (str.equals("ABW")) {
			CountryName = "阿鲁巴";
		} else if (str.equals("AUS")) {
			CountryName = "澳大利亚";
		} else if (str.equals("AUT")) {
			CountryName = "奥地利";
		} else if (str.equals("AZE")) {
			CountryName = "阿塞拜疆";
		} else if (str.equals("BHS")) {
			CountryName = "巴哈马";
		} else if (str.equals("BHR")) {
			CountryName = "巴林";
		} else if (str.equals("BGD")) {
			CountryName = "孟加拉国";
		} else if (str.equals("BRB")) {
			CountryName = "巴巴多斯";
		} else if (str.equals("BLR")) {
			CountryName = "白俄罗斯";
		} else if (str.equals("BEL")) {
			CountryName = "比利时";
		} else if (str.equals("BLZ")) {
			CountryName = "伯利兹";
		} else if (str.equals("BEN")) {
			CountryName = "贝宁";
		} else if (str.equals("BMU")) {
			CountryName = "百慕大";
		} else if (str.equals("BTN")) {
			CountryName = "不丹";
		} else if (str.equals("BOL")) {
			CountryName = "玻利维亚";
		} else if (str.equals("BIH")) {
			CountryName = "波黑";
		} else if (str.equals("BWA")) {
			CountryName = "博茨瓦纳";
		} else if (str.equals("BVT")) {
			CountryName = "布维岛";
		} else if (str.equals("BRA")) {
			CountryName = "巴西";
		} else if (str.equals("IOT")) {
			CountryName = "英属印度洋领土";
		} else if (str.equals("BRN")) {
			CountryName = "文莱";
		} else if (str.equals("BGR")) {
			CountryName = "保加利亚";
		} else if (str.equals("BFA")) {
			CountryName = "布基纳法索";
		} else if (str.equals("BDI")) {
			CountryName = "布隆迪";
		} else if (str.equals("KHM")) {
			CountryName = "柬埔寨";
		} else if (str.equals("CMR")) {
			CountryName = "喀麦隆";
		} else if (str.equals("CAN")) {
			CountryName = "加拿大";
		} else if (str.equals("CPV")) {
			CountryName = "佛得角";
		} else if (str.equals("CYM")) {
			CountryName = "开曼群岛";
		} else if (str.equals("CAF")) {
			CountryName = "中非";
		} else if (str.equals("TCD")) {
			CountryName = "乍得";
		} else if (str.equals("CHL")) {
			CountryName = "智利";
		} else if (str.equals("CHN")) {
			CountryName = "中国";
		} else if (str.equals("HKG")) {
			CountryName = "香港";
		} else if (str.equals("MAC")) {
			CountryName = "澳门";
		} else if (str.equals("TWN")) {
			CountryName = "台湾";
		} else if (str.equals("CXR")) {
			CountryName = "圣诞岛";
		} else if (str.equals("CCK")) {
			CountryName = "科科斯(基林)群岛";
		} else if (str.equals("COL")) {
			CountryName = "哥伦比亚";
		} else if (str.equals("COM")) {
			CountryName = "科摩罗";
		} else if (str.equals("COG")) {
			CountryName = "刚果（布）";
		} else if (str.equals("COD")) {
			CountryName = "刚果（金）";
		} else if (str.equals("COK")) {
			CountryName = "库克群岛";
		} else if (str.equals("CRI")) {
			CountryName = "哥斯达黎加";
		} else if (str.equals("CIV")) {
			CountryName = "科特迪瓦";
		} else if (str.equals("HRV")) {
			CountryName = "克罗地亚";
		} else if (str.equals("CUB")) {
			CountryName = "古巴";
		} else if (str.equals("CYP")) {
			CountryName = "塞浦路斯";
		} else if (str.equals("CZE")) {
			CountryName = "捷克";
		} else if (str.equals("DNK")) {
			CountryName = "丹麦";
		} else if (str.equals("DJI")) {
			CountryName = "吉布提";
		} else if (str.equals("DMA")) {
			CountryName = "多米尼克";
		} else if (str.equals("DOM")) {
			CountryName = "多米尼加共和国";
		} else if (str.equals("TMP")) {
			CountryName = "东帝汶";
		} else if (str.equals("ECU")) {
			CountryName = "厄瓜多尔";
		} else if (str.equals("EGY")) {
			CountryName = "埃及";
		} else if (str.equals("SLV")) {
			CountryName = "萨尔瓦多";
		} else if (str.equals("GNQ")) {
			CountryName = "赤道几内亚";
		} else if (str.equals("ERI")) {
			CountryName = "厄立特里亚";
		} else if (str.equals("EST")) {
			CountryName = "爱沙尼亚";
		} else if (str.equals("ETH")) {
			CountryName = "埃塞俄比亚";
		} else if (str.equals("FLK")) {
			CountryName = "福克兰群岛(马尔维纳斯)";
		} else if (str.equals("FRO")) {
			CountryName = "法罗群岛";
		} else if (str.equals("FJI")) {
			CountryName = "斐济";
		} else if (str.equals("FIN")) {
			CountryName = "芬兰";
		} else if (str.equals("FRA")) {
			CountryName = "法国";
		} else if (str.equals("GUF")) {
			CountryName = "法属圭亚那";
		} else if (str.equals("PYF")) {
			CountryName = "法属波利尼西亚";
		} else if (str.equals("ATF")) {
			CountryName = "法属南部领土";
		} else if (str.equals("GAB")) {
			CountryName = "加蓬";
		} else if (str.equals("GMB")) {
			CountryName = "冈比亚";
		} else if (str.equals("GEO")) {
			CountryName = "格鲁吉亚";
		} else if (str.equals("DEU")) {
			CountryName = "德国";
		} else if (str.equals("GHA")) {
			CountryName = "加纳";
		} else if (str.equals("GIB")) {
			CountryName = "直布罗陀";
		} else if (str.equals("GRC")) {
			CountryName = "希腊";
		} else if (str.equals("GRL")) {
			CountryName = "格陵兰";
		} else if (str.equals("GRD")) {
			CountryName = "格林纳达";
		} else if (str.equals("GLP")) {
			CountryName = "瓜德罗普";
		} else if (str.equals("GUM")) {
			CountryName = "关岛";
		} else if (str.equals("GTM")) {
			CountryName = "危地马拉";
		} else if (str.equals("GIN")) {
			CountryName = "几内亚";
		} else if (str.equals("GNB")) {
			CountryName = "几内亚比绍";
		}
		return CountryName;
	}

	/**
	 * Reads bufLen bytes from StartID as one big-endian unsigned number, weighting each byte by
	 * 256 raised to its distance from the last byte. For example {0x01, 0xFF} gives 1*256 + 255 =
	 * 511. A range past the array end throws ArrayIndexOutOfBoundsException, and bufLen 0 returns
	 * 0.
	 */
	public static int bytesToInt(byte[] Bytebuf, int StartID, int bufLen) {
		int IOut = 0;
		int Itmp = 0;
		for (int i = 0; i < bufLen; i++) {
			Itmp = Bytebuf[StartID + i];
			// Java bytes are signed, so a byte of -1 is lifted to 255 here.
			if (Itmp < 0) {
				Itmp = 256 + Itmp;
			}
			// Results fit only for up to four bytes; with four bytes, a top byte of 0x80 or more
			// wraps the sum to a negative int.
			IOut += Itmp * (int) Math.pow(256.0D, bufLen - 1 - i);
		}
		return IOut;
	}

}
