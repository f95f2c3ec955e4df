/*
 * Passes a fixed list of integer code points to TextHelper.validateCodePoints when the class is
 * initialised, in 31 calls of five values each, and exposes NONE as 0.
 */
package icon;

import app.ai.format.TextHelper;

public abstract class IconCodes {

	/**
	 * Assigned in the static block rather than in the declaration, so NONE is not a compile-time
	 * constant; reading it initialises the class, which runs every validation call below.
	 */
	public static final int NONE;

	static {
		NONE = 0;
		// The values are not in ascending order: the seventh call passes 983099 between 983070 and
		// 983071, and the tenth passes 983144 and 983145 before 983087 appears in the nineteenth
		// call.
		TextHelper.validateCodePoints(983040, 983041, 983042, 983043, 983044);
		TextHelper.validateCodePoints(983045, 983046, 983047, 983048, 983049);
		TextHelper.validateCodePoints(983050, 983051, 983052, 983053, 983054);
		TextHelper.validateCodePoints(983055, 983056, 983057, 983058, 983059);
		TextHelper.validateCodePoints(983060, 983061, 983062, 983063, 983064);
		TextHelper.validateCodePoints(983065, 983066, 983067, 983068, 983069);
		TextHelper.validateCodePoints(983070, 983099, 983071, 983072, 983073);
		TextHelper.validateCodePoints(983074, 983075, 983076, 983077, 983078);
		TextHelper.validateCodePoints(983079, 983080, 983081, 983082, 983083);
		TextHelper.validateCodePoints(983084, 983085, 983086, 983144, 983145);
		TextHelper.validateCodePoints(983146, 983147, 983148, 983149, 983150);
		TextHelper.validateCodePoints(983151, 983152, 983153, 983154, 983155);
		TextHelper.validateCodePoints(983156, 983157, 983158, 983159, 983160);
		TextHelper.validateCodePoints(983161, 983162, 983163, 983164, 983165);
		TextHelper.validateCodePoints(983166, 983167, 983168, 983169, 983170);
		TextHelper.validateCodePoints(983171, 983172, 983173, 983174, 983175);
		TextHelper.validateCodePoints(983176, 983177, 983178, 983179, 983180);
		TextHelper.validateCodePoints(983181, 983182, 983183, 983184, 983185);
		TextHelper.validateCodePoints(983186, 983189, 983190, 983087, 983088);
		TextHelper.validateCodePoints(983089, 983090, 983091, 983092, 983093);
		TextHelper.validateCodePoints(983094, 983095, 983096, 983097, 983098);
		TextHelper.validateCodePoints(983100, 983101, 983102, 983103, 983104);
		TextHelper.validateCodePoints(983105, 983106, 983107, 983108, 983109);
		TextHelper.validateCodePoints(983110, 983111, 983112, 983187, 983188);
		TextHelper.validateCodePoints(983113, 983114, 983115, 983116, 983117);
		TextHelper.validateCodePoints(983118, 983119, 983120, 983121, 983122);
		TextHelper.validateCodePoints(983123, 983124, 983125, 983126, 983127);
		TextHelper.validateCodePoints(983128, 983129, 983130, 983131, 983132);
		TextHelper.validateCodePoints(983133, 983134, 983135, 983136, 983137);
		TextHelper.validateCodePoints(983138, 983139, 983140, 983141, 983142);
		TextHelper.validateCodePoints(983143, 983191, 983192, 983193, 983194);
	}
}
