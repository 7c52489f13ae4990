/*
 * Holds one rule that ties an incoming cmd and toicp pair to a fee code, where each part is either
 * an exact value or a prefix. getTrigger parses the configured text, in which a trailing asterisk
 * marks a prefix, and upper-cases the cmd when case is ignored. match then tests a message against
 * the stored values, and getShowCmd and getShowToicp put the asterisk back for display.
 */
package com.brivavex.ms.server.logic.operator.concrete;

/**代表一个触发器，当用户的短消息的metadata中的内容符合这个触发器时，就
 * 在这个mo得到recv的时候做上某个feecode的标记。
 *
 */
public class FeeTrigger{
		/**
		 * True means the stored value must equal the input; false means the stored value only has
		 * to be a prefix of it.
		 */
		protected boolean m_cmdexact;
		protected boolean m_toicpexact;
		protected String m_cmd;
		protected String m_toicp;
        protected boolean ignoreCase = true ;
		
		public String getCmd(){ return m_cmd; }
		public String getShowCmd(){ return m_cmd + ( m_cmdexact ? "" : "*"); }
		public String getToicp(){ return m_toicp; }
		public String getShowToicp(){ return m_toicp + ( m_toicpexact ? "" : "*"); }
		/**
		 * Upper-cases even when ignoreCase is false, and a null argument leaves the old value in
		 * place.
		 */
		protected void setCmd(String cmd){ if(cmd != null) m_cmd = cmd.toUpperCase(); }
        public boolean isIgnoreCase() {
            return ignoreCase;
        }

        public void setIgnoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
        }
        
		protected void setToicp(String toicp){ if(toicp != null) m_toicp = toicp; }
		/**
		 * Equality ignores case for toicp, and for cmd unless both triggers keep case.
		 */
		@Override public boolean equals(Object o) {
			if(o instanceof FeeTrigger ){
				FeeTrigger t = (FeeTrigger)o;
				if(m_cmdexact == t.m_cmdexact && m_toicpexact == t.m_toicpexact && m_toicp.equalsIgnoreCase(t.m_toicp) && ignoreCase == t.ignoreCase){
                    if(!ignoreCase)
                        return m_cmd.equals(t.m_cmd);
                    else if(m_cmd.equalsIgnoreCase(t.m_cmd))
                        return true ;
                }
			}
			return false;
		}
		@Override public int hashCode() {
			return m_cmd.hashCode() + m_toicp.hashCode() + (ignoreCase?0:1) ;
		}
		@Override public String toString(){
			return getShowCmd() + "->" + getShowToicp();
		}
		
	    /**
	     * Both arguments must be non-null. In the exact cmd branch with ignoreCase, only the input
	     * is upper-cased, so the stored cmd must already be upper case, as getTrigger makes it;
	     * toicp is always compared with case. Example: getTrigger("dg*", "1066*", true) stores DG
	     * and 1066 as prefixes, and match("dg12", "10661", true) then returns true.
	     */
	    public boolean match(String cmd , String toicp , boolean ignoreCase){
            if(m_cmdexact){
                if(ignoreCase){
                    if(!cmd.toUpperCase().equals(m_cmd))
                        return false;
                }else
                    if(!cmd.equals(m_cmd))
                        return false ;
            }else{
                if(ignoreCase){
                    if(!cmd.toUpperCase().startsWith(m_cmd.toUpperCase()) )
                    return false ;
                }else
                    if(!cmd.startsWith(m_cmd))
                            return false ;
            }
            if(m_toicpexact){
                if(!toicp.equals(m_toicp))
                    return false ;
            }else{
                if(!toicp.startsWith(m_toicp))
                    return false ;
            }
            return true;
        }
	    
		/**
		 * Stores the values as given, without stripping asterisks or changing case.
		 */
		protected FeeTrigger(String cmd , boolean cmdexact ,String toicp ,   boolean toicpexact , boolean ignoreCase){
            m_cmd = cmd ;
            m_toicp = toicp ;
            m_cmdexact = cmdexact ;
            m_toicpexact = toicpexact ;
            this.ignoreCase = ignoreCase ;
        }
		protected void setCmdExact(boolean exact){ m_cmdexact = exact; }
		public boolean getCmdExact(){ return m_cmdexact; }
		protected void setToicpExact(boolean exact){ m_toicpexact = exact; }
		public boolean getToicpExact(){ return m_toicpexact; }

        
		/**
		 * 从一个给定的cmd和toicp返回一个触发器，如果cmd以*结尾或toicp以*结尾就据此修改触
		 * 发器的exact（不带*和有*之分）。
		 */
		public static FeeTrigger getTrigger(String cmd , String toicp, boolean ignoreCase){
			
			boolean tmp_cmdexact ;
			String tmp_cmd ;
			boolean tmp_toicpexact ;
			String tmp_toicp ;
			
			if(cmd.endsWith("*")){
				tmp_cmdexact = false ;
				tmp_cmd = cmd.substring(0,cmd.length()-1);
                if(ignoreCase)
                    tmp_cmd = tmp_cmd.toUpperCase();
			}else{
				tmp_cmdexact = true ;
                if(ignoreCase)
                    tmp_cmd = cmd.toUpperCase();
                else
                    tmp_cmd = cmd ;
			}
			if(toicp.endsWith("*")){
				tmp_toicpexact = false ;
				tmp_toicp = toicp.substring(0,toicp.length()-1);
			}else{
				tmp_toicpexact = true ;
				tmp_toicp = toicp ;
			}
			return new FeeTrigger(tmp_cmd , tmp_cmdexact , tmp_toicp , tmp_toicpexact , ignoreCase);
		}
	
	}
