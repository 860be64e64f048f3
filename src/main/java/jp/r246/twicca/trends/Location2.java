package jp.r246.twicca.trends;

import java.io.Serializable;

/**
 *  検索可能地域情報
 * 
 */
public final class Location2 implements Serializable {
	/** URLコード */
	public String code;
	/** 地域略称名 */
	public String shortName;
	/** 地域正式名 */
	public String fullName;
}
