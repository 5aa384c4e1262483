/*
 * Computes a CRC-32 checksum over a signature entry of an APK, which is a zip archive.
 * getApkFileSFCrc32 is the entry point. It asks getApkUniquFileBytes to open the archive and read
 * the first matching META-INF entry fully into memory. It then passes those bytes to GetCRC32,
 * which processes one byte at a time through a lookup table. The class keeps no state, so every
 * call reopens the archive and rebuilds the table; any failure, or a missing entry, comes back as
 * 0.
 */
package com.mo8.andashi.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class CRC32
{
	/**
	 * Returns the CRC as a signed int, so a checksum above 0x7FFFFFFF comes back negative; mask
	 * with 0xFFFFFFFFL for the unsigned value. A result of 0 can mean no matching entry, any
	 * exception, or a real checksum of 0, because all three reach the same return.
	 */
	public static int getApkFileSFCrc32(String ApkFilePath)
	{
		int fcrc32 = 0;
		try
		{
			byte[] bitarray = getApkUniquFileBytes(ApkFilePath);
			// A null array means no entry matched, so no checksum is computed and the result stays
			// 0.
			if(bitarray!=null){
				fcrc32 = GetCRC32(bitarray);
			}
		}
		catch (Exception ee)
		{
			// Any exception, such as a missing or non-zip file, is only printed to the error
			// stream, so the caller gets 0 instead of an exception.
			ee.printStackTrace();
		}

		return fcrc32;
	}

	// returns the content of the first .SF entry under META-INF, or null if there is none
	public static byte[] getApkUniquFileBytes(String ApkFilePath) throws IOException,
			FileNotFoundException, ZipException
		{
		byte[] data;
		// open file
		File f = new File(ApkFilePath);
		// ZipFile reads the archive's central directory here; a missing file throws, and so does a
		// file that is not a zip.
		ZipFile z = new ZipFile(f);

		// Entries come in the archive's own order, so when several entries match, the one listed
		// first wins.
		Enumeration<? extends ZipEntry> zList = z.entries();
		while (zList.hasMoreElements())
		{
			ZipEntry ze = zList.nextElement();
			if (ze.isDirectory())
				continue;
			// Both tests are plain substring checks anywhere in the entry name. META-INF/CERT.SF
			// matches, but so would a name like META-INF/X.SFX.
			if (ze.getName().indexOf("META-INF")!=-1)
			{
				if (ze.getName().indexOf(".SF")!=-1)
				{
					InputStream is = new BufferedInputStream(z.getInputStream(ze));
					// The buffer is sized from the entry's recorded uncompressed size, so an empty
					// entry gives a zero-length array and a checksum of 0.
					data = new byte[(int) ze.getSize()];
					// readFully keeps reading until the buffer is full and throws EOFException if
					// the stream ends early, so a partial read never reaches the checksum.
					new DataInputStream(is).readFully(data);
					is.close();
					
					// close
					z.close();
					return data;
				}
			}
		}
		z.close();
		// Reached only when no non-directory entry passed both name tests; the caller checks for
		// this null.
		return null;
	}
	
	/**
	 * Runs the reflected, table-driven CRC-32. The register starts with all bits set, each byte is
	 * folded in with one table lookup, and the register is inverted at the end. The table is a
	 * local array refilled on every call, so each call costs 255 stores plus one lookup per byte.
	 * A null array throws NullPointerException from the loop.
	 */
	public static int GetCRC32(byte[] bytes)
	{
		// standard CRC-32 lookup table (reflected polynomial 0xEDB88320), entry 0 is 0
		int[] s_crc_table = new int[256]; 
		// Only indices 1 to 255 are assigned; index 0 keeps the zero that Java gives every element
		// of a new int array.
		s_crc_table[1] = 1996959894;
		s_crc_table[2] = -301047508;
		s_crc_table[3] = -1727442502;
		s_crc_table[4] = 124634137;
		s_crc_table[5] = 1886057615;
		s_crc_table[6] = -379345611;
		s_crc_table[7] = -1637575261;
		s_crc_table[8] = 249268274;
		s_crc_table[9] = 2044508324;
		s_crc_table[10] = -522852066;
		s_crc_table[11] = -1747789432;
		s_crc_table[12] = 162941995;
		s_crc_table[13] = 2125561021;
		s_crc_table[14] = -407360249;
		s_crc_table[15] = -1866523247;
		s_crc_table[16] = 498536548;
		s_crc_table[17] = 1789927666;
		s_crc_table[18] = -205950648;
		s_crc_table[19] = -2067906082;
		s_crc_table[20] = 450548861;
		s_crc_table[21] = 1843258603;
		s_crc_table[22] = -187386543;
		s_crc_table[23] = -2083289657;
		s_crc_table[24] = 325883990;
		s_crc_table[25] = 1684777152;
		s_crc_table[26] = -43845254;
		s_crc_table[27] = -1973040660;
		s_crc_table[28] = 335633487;
		s_crc_table[29] = 1661365465;
		s_crc_table[30] = -99664541;
		s_crc_table[31] = -1928851979;
		s_crc_table[32] = 997073096;
		s_crc_table[33] = 1281953886;
		s_crc_table[34] = -715111964;
		s_crc_table[35] = -1570279054;
		s_crc_table[36] = 1006888145;
		s_crc_table[37] = 1258607687;
		s_crc_table[38] = -770865667;
		s_crc_table[39] = -1526024853;
		s_crc_table[40] = 901097722;
		s_crc_table[41] = 1119000684;
		s_crc_table[42] = -608450090;
		s_crc_table[43] = -1396901568;
		s_crc_table[44] = 853044451;
		s_crc_table[45] = 1172266101;
		s_crc_table[46] = -589951537;
		s_crc_table[47] = -1412350631;
		s_crc_table[48] = 651767980;
		s_crc_table[49] = 1373503546;
		s_crc_table[50] = -925412992;
		s_crc_table[51] = -1076862698;
		s_crc_table[52] = 565507253;
		s_crc_table[53] = 1454621731;
		s_crc_table[54] = -809855591;
		s_crc_table[55] = -1195530993;
		s_crc_table[56] = 671266974;
		s_crc_table[57] = 1594198024;
		s_crc_table[58] = -972236366;
		s_crc_table[59] = -1324619484;
		s_crc_table[60] = 795835527;
		s_crc_table[61] = 1483230225;
		s_crc_table[62] = -1050600021;
		s_crc_table[63] = -1234817731;
		s_crc_table[64] = 1994146192;
		s_crc_table[65] = 31158534;
		s_crc_table[66] = -1731059524;
		s_crc_table[67] = -271249366;
		s_crc_table[68] = 1907459465;
		s_crc_table[69] = 112637215;
		s_crc_table[70] = -1614814043;
		s_crc_table[71] = -390540237;
		s_crc_table[72] = 2013776290;
		s_crc_table[73] = 251722036;
		s_crc_table[74] = -1777751922;
		s_crc_table[75] = -519137256;
		s_crc_table[76] = 2137656763;
		s_crc_table[77] = 141376813;
		s_crc_table[78] = -1855689577;
		s_crc_table[79] = -429695999;
		s_crc_table[80] = 1802195444;
		s_crc_table[81] = 476864866;
		s_crc_table[82] = -2056965928;
		s_crc_table[83] = -228458418;
		s_crc_table[84] = 1812370925;
		s_crc_table[85] = 453092731;
		s_crc_table[86] = -2113342271;
		s_crc_table[87] = -183516073;
		s_crc_table[88] = 1706088902;
		s_crc_table[89] = 314042704;
		s_crc_table[90] = -1950435094;
		s_crc_table[91] = -54949764;
		s_crc_table[92] = 1658658271;
		s_crc_table[93] = 366619977;
		s_crc_table[94] = -1932296973;
		s_crc_table[95] = -69972891;
		s_crc_table[96] = 1303535960;
		s_crc_table[97] = 984961486;
		s_crc_table[98] = -1547960204;
		s_crc_table[99] = -725929758;
		s_crc_table[100] = 1256170817;
		s_crc_table[101] = 1037604311;
		s_crc_table[102] = -1529756563;
		s_crc_table[103] = -740887301;
		s_crc_table[104] = 1131014506;
		s_crc_table[105] = 879679996;
		s_crc_table[106] = -1385723834;
		s_crc_table[107] = -631195440;
		s_crc_table[108] = 1141124467;
		s_crc_table[109] = 855842277;
		s_crc_table[110] = -1442165665;
		s_crc_table[111] = -586318647;
		s_crc_table[112] = 1342533948;
		s_crc_table[113] = 654459306;
		s_crc_table[114] = -1106571248;
		s_crc_table[115] = -921952122;
		s_crc_table[116] = 1466479909;
		s_crc_table[117] = 544179635;
		s_crc_table[118] = -1184443383;
		s_crc_table[119] = -832445281;
		s_crc_table[120] = 1591671054;
		s_crc_table[121] = 702138776;
		s_crc_table[122] = -1328506846;
		s_crc_table[123] = -942167884;
		s_crc_table[124] = 1504918807;
		s_crc_table[125] = 783551873;
		s_crc_table[126] = -1212326853;
		s_crc_table[127] = -1061524307;
		s_crc_table[128] = -306674912;
		s_crc_table[129] = -1698712650;
		s_crc_table[130] = 62317068;
		s_crc_table[131] = 1957810842;
		s_crc_table[132] = -355121351;
		s_crc_table[133] = -1647151185;
		s_crc_table[134] = 81470997;
		s_crc_table[135] = 1943803523;
		s_crc_table[136] = -480048366;
		s_crc_table[137] = -1805370492;
		s_crc_table[138] = 225274430;
		s_crc_table[139] = 2053790376;
		s_crc_table[140] = -468791541;
		s_crc_table[141] = -1828061283;
		s_crc_table[142] = 167816743;
		s_crc_table[143] = 2097651377;
		s_crc_table[144] = -267414716;
		s_crc_table[145] = -2029476910;
		s_crc_table[146] = 503444072;
		s_crc_table[147] = 1762050814;
		s_crc_table[148] = -144550051;
		s_crc_table[149] = -2140837941;
		s_crc_table[150] = 426522225;
		s_crc_table[151] = 1852507879;
		s_crc_table[152] = -19653770;
		s_crc_table[153] = -1982649376;
		s_crc_table[154] = 282753626;
		s_crc_table[155] = 1742555852;
		s_crc_table[156] = -105259153;
		s_crc_table[157] = -1900089351;
		s_crc_table[158] = 397917763;
		s_crc_table[159] = 1622183637;
		s_crc_table[160] = -690576408;
		s_crc_table[161] = -1580100738;
		s_crc_table[162] = 953729732;
		s_crc_table[163] = 1340076626;
		s_crc_table[164] = -776247311;
		s_crc_table[165] = -1497606297;
		s_crc_table[166] = 1068828381;
		s_crc_table[167] = 1219638859;
		s_crc_table[168] = -670225446;
		s_crc_table[169] = -1358292148;
		s_crc_table[170] = 906185462;
		s_crc_table[171] = 1090812512;
		s_crc_table[172] = -547295293;
		s_crc_table[173] = -1469587627;
		s_crc_table[174] = 829329135;
		s_crc_table[175] = 1181335161;
		s_crc_table[176] = -882789492;
		s_crc_table[177] = -1134132454;
		s_crc_table[178] = 628085408;
		s_crc_table[179] = 1382605366;
		s_crc_table[180] = -871598187;
		s_crc_table[181] = -1156888829;
		s_crc_table[182] = 570562233;
		s_crc_table[183] = 1426400815;
		s_crc_table[184] = -977650754;
		s_crc_table[185] = -1296233688;
		s_crc_table[186] = 733239954;
		s_crc_table[187] = 1555261956;
		s_crc_table[188] = -1026031705;
		s_crc_table[189] = -1244606671;
		s_crc_table[190] = 752459403;
		s_crc_table[191] = 1541320221;
		s_crc_table[192] = -1687895376;
		s_crc_table[193] = -328994266;
		s_crc_table[194] = 1969922972;
		s_crc_table[195] = 40735498;
		s_crc_table[196] = -1677130071;
		s_crc_table[197] = -351390145;
		s_crc_table[198] = 1913087877;
		s_crc_table[199] = 83908371;
		s_crc_table[200] = -1782625662;
		s_crc_table[201] = -491226604;
		s_crc_table[202] = 2075208622;
		s_crc_table[203] = 213261112;
		s_crc_table[204] = -1831694693;
		s_crc_table[205] = -438977011;
		s_crc_table[206] = 2094854071;
		s_crc_table[207] = 198958881;
		s_crc_table[208] = -2032938284;
		s_crc_table[209] = -237706686;
		s_crc_table[210] = 1759359992;
		s_crc_table[211] = 534414190;
		s_crc_table[212] = -2118248755;
		s_crc_table[213] = -155638181;
		s_crc_table[214] = 1873836001;
		s_crc_table[215] = 414664567;
		s_crc_table[216] = -2012718362;
		s_crc_table[217] = -15766928;
		s_crc_table[218] = 1711684554;
		s_crc_table[219] = 285281116;
		s_crc_table[220] = -1889165569;
		s_crc_table[221] = -127750551;
		s_crc_table[222] = 1634467795;
		s_crc_table[223] = 376229701;
		s_crc_table[224] = -1609899400;
		s_crc_table[225] = -686959890;
		s_crc_table[226] = 1308918612;
		s_crc_table[227] = 956543938;
		s_crc_table[228] = -1486412191;
		s_crc_table[229] = -799009033;
		s_crc_table[230] = 1231636301;
		s_crc_table[231] = 1047427035;
		s_crc_table[232] = -1362007478;
		s_crc_table[233] = -640263460;
		s_crc_table[234] = 1088359270;
		s_crc_table[235] = 936918000;
		s_crc_table[236] = -1447252397;
		s_crc_table[237] = -558129467;
		s_crc_table[238] = 1202900863;
		s_crc_table[239] = 817233897;
		s_crc_table[240] = -1111625188;
		s_crc_table[241] = -893730166;
		s_crc_table[242] = 1404277552;
		s_crc_table[243] = 615818150;
		s_crc_table[244] = -1160759803;
		s_crc_table[245] = -841546093;
		s_crc_table[246] = 1423857449;
		s_crc_table[247] = 601450431;
		s_crc_table[248] = -1285129682;
		s_crc_table[249] = -1000256840;
		s_crc_table[250] = 1567103746;
		s_crc_table[251] = 711928724;
		s_crc_table[252] = -1274298825;
		s_crc_table[253] = -1022587231;
		s_crc_table[254] = 1510334235;
		s_crc_table[255] = 755167117;

		// -1 sets all 32 bits, which is the CRC-32 starting value. With empty input the loop is
		// skipped, and ~(-1) returns 0.
		int crc = -1;
		for (byte b : bytes)
		{
			// b is a signed byte and is sign-extended in the XOR, but & 0xff keeps only the low 8
			// bits, so the index is always 0..255. >>> shifts in zeros rather than copies of the
			// sign bit. Example with a first byte of 0x00: index = (0xFFFFFFFF ^ 0) & 0xff = 255,
			// so crc becomes 0x00FFFFFF ^ table[255].
			crc = (crc >>> 8) ^ s_crc_table[(crc ^ b) & 0xff];
		}
		// The final inversion is the standard CRC-32 output step; the bits are returned as they
		// are, in a signed int.
		return ~crc;
	}
}
