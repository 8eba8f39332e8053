package zentavel;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegisterPanel extends JPanel{
    
    

	
	
	
    private static final long serialVersionUID = 7725526420291584644L;

    private final CPU cpu;
    
	
	private IOHelper io = new IOHelper();
	private JCheckBox listEnabled;
    
    
	   /**
     * Create this panel and register its text fields with the cpu
     * @param cpu the cpu whose registers are shown
     * @param title the title of the border
     */
	public RegisterPanel(CPU cpu,String title){

    		
    		this.setBorder(BorderFactory.createTitledBorder(title));
    		
    		this.cpu=cpu;
    		
    		setPreferredSize(new Dimension(300, 200));
    		
    		
    		final int ymax=10;
    		final int xmax=5;
    		
    		JLabel[] names = new JLabel[ymax];
    		JTextField[] values = new JTextField[ymax];
    		JLabel[] extraNames = new JLabel[ymax];
    		JTextField[] extraValues = new JTextField[ymax];
    		
    		listEnabled=new JCheckBox("enabled",true);
    		
    	   	
    		int k;
    		for(k=0;k<ymax;k++){
    			names[k]=new JLabel("--");
        		values[k]=new JTextField("..");
        		extraNames[k]=new JLabel("--");
        		extraValues[k]=new JTextField("..");
    		}
    		
    		for(k=0;k<ymax;k++){
    			add(names[k]);
    			add(values[k]);
    			add(extraNames[k]);
    			add(extraValues[k]);
    		}

    		add(new JLabel());
			add(new JLabel());
			add(new JLabel());
    		
    		add(listEnabled);
    		
    	    // Components are added before the layout is set. With 11 rows, GridLayout derives 4
    	    // columns from the 44 components and ignores xmax.
    	    setLayout(new GridLayout(ymax+1,xmax));
    	    
    	    int reg_no,dsp_no;
    		reg_no=CPU.rr_r0;
    		dsp_no=0;names[dsp_no].setText("R0");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r1;
    		dsp_no=1;names[dsp_no].setText("R1");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r2;
    		dsp_no=2;names[dsp_no].setText("R2");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r3;
    		dsp_no=3;names[dsp_no].setText("R3");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r4;
    		dsp_no=4;names[dsp_no].setText("R4");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r5;
    		dsp_no=5;names[dsp_no].setText("R5");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r6;
    		dsp_no=6;names[dsp_no].setText("R6");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_r7;
    		dsp_no=7;names[dsp_no].setText("R7");this.cpu.reg_Texts[reg_no]=values[dsp_no];
 
    		// PC (register 8) and STATUS (register 9) are shown in swapped rows: STATUS in row 8,
    		// PC in row 9.
    		reg_no=CPU.rr_STATUS;
    		dsp_no=8;names[dsp_no].setText("STATUS");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		reg_no=CPU.rr_PC;
    		dsp_no=9;names[dsp_no].setText("PC");this.cpu.reg_Texts[reg_no]=values[dsp_no];
    		
    		// Registers 16/17, 20/21 and 24/25 are the supervisor/user pairs of the stack pointer,
    		// base and limit. The mode-dependent numbers 18, 22 and 26 resolve to them through
    		// us_map.
    		reg_no=CPU.rr_SSP;
    		dsp_no=0;extraNames[dsp_no].setText("  SSP");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		reg_no=CPU.rr_USP;
    		dsp_no=1;extraNames[dsp_no].setText("  USP");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		reg_no=CPU.rr_SBASE;
    		dsp_no=2;extraNames[dsp_no].setText("  SBASE");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		reg_no=CPU.rr_UBASE;
    		dsp_no=3;extraNames[dsp_no].setText("  UBASE");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		
    		reg_no=CPU.rr_SLIMIT;
    		dsp_no=4;extraNames[dsp_no].setText("  SLIMIT");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		reg_no=CPU.rr_ULIMIT;
    		dsp_no=5;extraNames[dsp_no].setText("  ULIMIT");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		
    		reg_no=CPU.rr_INTFLAGS;
    		dsp_no=6;extraNames[dsp_no].setText("  INTFLAGS");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		reg_no=CPU.rr_INTBASE;
    		dsp_no=7;extraNames[dsp_no].setText("  INTBASE");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		
    		reg_no=CPU.rr_TIMER;
    		dsp_no=8;extraNames[dsp_no].setText("  TIMER");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];
    		reg_no=CPU.rr_TRELOAD;
    		dsp_no=9;extraNames[dsp_no].setText("  TRELOAD");this.cpu.reg_Texts[reg_no]=extraValues[dsp_no];

	}
	
	/**
	 * get user/kernel mode from status register
	 * @return true if the user mode bit is set
	 */
	public boolean user_mode(){
		if((cpu.cpu_regs[CPU.rr_STATUS]&CPU.bitUSER)!=0) return true;
		return false;
	}
	
	/**
	 * if we look at the registers in user mode we see the stack pointer
	 * we want to see. this function "remaps" the register "number"
	 * if we are in user mode.
	 * @param r register number
	 * @return the remapped register number
	 */
	private int us_map(int r){
		// Numbers with bit 1 clear pass through unchanged. Otherwise the user variant is r-1 and
		// the supervisor variant is r-2. Example: 18 maps to 17 (USP) in user mode and to 16 (SSP)
		// otherwise. 22 maps to 21 or 20, and 26 to 25 or 24.
		if((r&2)==0) return r;
		if(user_mode()) return r-1;
		return r-2;
	}
	
	
	/**
	 * read CPUS Register (use autorelocate for SSP,USP,SL,UL)
	 * @param reg_no register number
	 * @return the register value
	 */
	public int read(int reg_no){
	 	// Only numbers with bit 4 set (16 and up) are remapped, so registers 0..15 are read
	 	// directly.
	 	if((reg_no&0x10)!=0)
			reg_no=us_map(reg_no);
		return cpu.cpu_regs[reg_no];
	}
	/**
	 * write CPUS Register and display it if the list is enabled
	 * @param reg_no register number
	 * @param v new value
	 */
	public void write(int reg_no,int v){
		if((reg_no&0x10)!=0)
			reg_no=us_map(reg_no);
		// When the list is disabled the value is still stored, but the display goes stale until
		// show() is called.
		if(listEnabled.isSelected())
			cpu.reg_Texts[reg_no].setText(io.int_hexout(v));
		cpu.cpu_regs[reg_no]=v;
	}
	/**
	 * display this registers value
	 * @param reg_no register number
	 */
	public void show(int reg_no){
		if((reg_no&0x10)!=0)
			reg_no=us_map(reg_no);
		if(listEnabled.isSelected())
			cpu.reg_Texts[reg_no].setText(io.int_hexout(cpu.cpu_regs[reg_no]));
	}	
	
	
}
