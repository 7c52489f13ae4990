/*
 * Defines three shared fee categories, FREE, MONTH and ITEM, and matches strings against their
 * names without regard to case. The static checks test a raw string, while getFeeCategory maps a
 * string to the matching constant.
 */
package com.brivavex.ms.server.logic.product;

public class FeeCategory {

	public static final FeeCategory FREE = new FeeCategory("FREE");
	public static final FeeCategory MONTH = new FeeCategory("MONTH");
	public static final FeeCategory ITEM = new FeeCategory("ITEM");
	
	/**
	 * A null value gives false rather than an exception, and case is ignored, so "free" and "Free"
	 * both count.
	 */
	public static boolean isFree(String value){
		if(value == null){
			return false;
		}
		return (value.equalsIgnoreCase("FREE"));
	}
	public static boolean isMonth(String value){
		
		if(value == null){
			return false;
		}
		return (value.equalsIgnoreCase("MONTH"));
		
	}
	public static boolean isItem(String value){
		
		if(value == null){
			return false;
		}
		return (value.equalsIgnoreCase("ITEM"));
		
	}
	
	/**
	 * Checks each constant's name in turn; a null or unknown value such as "YEAR" matches none and
	 * gives null.
	 */
	public static FeeCategory getFeeCategory(String value){
		if(FeeCategory.FREE.toString().equalsIgnoreCase(value))
			return FeeCategory.FREE;
		if(FeeCategory.MONTH.toString().equalsIgnoreCase(value))
			return FeeCategory.MONTH;
		if(FeeCategory.ITEM.toString().equalsIgnoreCase(value))
			return FeeCategory.ITEM;
		return null;
	}
	
	private String name;

	/**
	 * Private, so the three constants are the only instances and they can be compared with ==.
	 */
	private FeeCategory(String name){
		this.name = name;
	}
	
	public boolean isFree(){
		return (name.equalsIgnoreCase("FREE"));
	}
	public boolean isMonth(){
		return (name.equalsIgnoreCase("MONTH"));
		
	}
	public boolean isItem(){
		return (name.equalsIgnoreCase("ITEM"));
		
	}
	
	public String toString(){
		return this.name;
	}
}
