/*
 * Polls a network device for per-port packet counters and draws them as a live chart inside an
 * applet. init() reads the page parameters and sizes the sample arrays. start() clears them and
 * launches a thread whose run() loop calls getEtherDeviceTrafficeLoad() over a TCP socket to the
 * code base host, copies the chosen counters into data1, data2 and data3, then asks for a repaint.
 * paint() draws either a scrolling line history for one port or a bar per active port of a Mega,
 * Giga or Trunk group, into an offscreen image that is copied to the screen in one step. stop()
 * ends the loop through the ThreadFlag and StopFlag handshake and releases the arrays, so start()
 * has to run init() again.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ShowGraph extends Applet implements Runnable
{
	/**
	 * Counts failed polls, one per 1 s error sleep in run(). paint() redraws the error message
	 * when it reaches 3 and then sets it back to 0, and a normal INTERVAL sleep also zeroes it.
	 */
	public int Graph_Retry_Time;
	/**
	 * Seconds between polls once the first samples exist; since line samples are also 5 px apart,
	 * a pixel offset on the time axis matches that many seconds at this rate.
	 */
	static final int INTERVAL = 5;
	/**
	 * Capacity of the single-port history; when StopIndex reaches MAX_DATA - 1 the loop calls
	 * reset() and the history starts again at index 0.
	 */
	static final int MAX_DATA = 100000;
	/**
	 * TCP port on the code base host that getEtherDeviceTrafficeLoad() connects to on every poll.
	 */
	static final int SEND_PORT = 4001;


	/**
	 * Set by setupConnect(): when true the socket opens to Host6, otherwise to Host.
	 */
	boolean v6Flag = false;							// ipv6 flag

	/**
	 * Number of rows in data1..data3 for a group view, one per port in that group; it stays 0 for
	 * a single-port view, where the arrays have one row.
	 */
	private int PORT_NUM = 0;



	//變數或參數宣告

	ShowGraph theApp;
	/**
	 * Polling thread. null means none is running: start() checks this before creating one, and
	 * stop() sets it after releasing the arrays.
	 */
	Thread theGraph = null;

	// Parameters
	private int AllPorts;
	/**
	 * Port counts per group. Global port indexes run Mega first, then Giga, then Trunk, so Giga
	 * port i sits at row i - AllMegaPorts within its group's data.
	 */
	private int AllMegaPorts;	//AllMegaPortNums
	private int AllGigaPorts; //AllGigaPortNums
	private int AllTrunkPorts;	//AllTrunkPortNums

	/**
	 * Pseudo port numbers just past the real ports select views, set in init(): with 24 Mega, 2
	 * Giga and 0 Trunk ports, AllPorts is 26 and these four become 27, 28, 29 and 30.
	 */
	private int ShowAllPorts = 0;
	private int ShowMegaPorts = 0;
	private int ShowGigaPorts = 0;
	private int ShowTrunkPorts = 0;

	/**
	 * Plot box. StartX and StartY leave room for the y labels and title, StopX is the applet
	 * width, and StopY leaves 20 px at the bottom for the legend.
	 */
	private int Width;
	private int Height;
	private int StartX;
	private int StartY;
	private int StopX;
	private int StopY;
	/**
	 * Three series drawn in blue, red and orange. In a group view, row r holds the latest value of
	 * port r of the group in column 0; in a single-port view, row 0 holds the history, one sample
	 * per column.
	 */
	private int [][]data1;
	private int [][]data2;
	private int [][]data3;
	/**
	 * Window into the single-port history: samples StartIndex to StopIndex - 1 are drawn, and
	 * run() writes the next sample at StopIndex. In a group view StopIndex only moves from 0 to 1,
	 * marking that a first reading has arrived.
	 */
	private int StartIndex = 0;
	private int StopIndex = 0;
	Image offscreenImage;
	Graphics offscreenGraphics;
	/**
	 * Top of the y scale, recomputed on each paint from the largest visible value.
	 */
	private int MaxPacketNum;
	private String Title; 
	//圖形的種類
	static final int LINE_STYLE = 0;
	static final int BAR_STYLE = 1;
	/**
	 * Chart kind from the page: BAR_STYLE draws bars, and any other value falls through to the
	 * line graph.
	 */
	private int Style;
	/**
	 * Chooses which counter slots feed the three series: 0 sums slots 0-2 with 3-5, 1 takes 0-2, 2
	 * takes 3-5 and 3 takes 6-8. Value 3 also switches the legend to error labels.
	 */
	private int PacketCategory; 
	//連接埠號碼  
	private int portactive = 0;
	private String[] PortName;
	private String[] ActivatePortName;
	/**
	 * Global indexes of the active ports of each group. paint() fills them from the portactive
	 * mask, where bit i stands for global port index i, and the Exist_PORT_*_NUM counts tell how
	 * many entries are valid.
	 */
	private int[] ActivateMegaPort;
	private int[] ActivateGigaPort;
	private int[] ActivateTrunkPort;
	private int Exist_PORT_MEGA_NUM = 0;//有幾個Mega埠號
	private int Exist_PORT_GIGA_NUM = 0;//有幾個Giga埠號
	private int Exist_PORT_TRUNK_NUM = 0;//有幾個Trunk埠號
	/**
	 * Chosen by the page: a value below ShowAllPorts names one port to chart over time, and the
	 * Show*Ports values select a group bar view.
	 */
	private int Port; 

	// Socket

	InetAddress Host = null;
	/**
	 * Only one of Host and Host6 is set, depending on whether the code base host is written in
	 * brackets.
	 */
	Inet6Address Host6 = null;
	//顯示錯誤連線訊息
	private Font ErrorFontStyle;
	/**
	 * Set when a poll throws IOException. While it is set, run() polls every second and paint()
	 * keeps the old image apart from the periodic error message. The next good reply clears it and
	 * resets the data.
	 */
	private boolean ErrorFlags = false;
	/**
	 * Text that paint() centres on the applet while ErrorFlags is set.
	 */
	private String ErrorMsg = "Connecting...";

	/**
	 * Handshake with stop(): the loop runs while ThreadFlag is 1, and run() sets StopFlag to 1 on
	 * leaving, which stop() waits for before releasing the arrays.
	 */
	private volatile int ThreadFlag;
	private volatile int StopFlag;

	//初始化 
	public void init()
	{
		theApp = this;
		// The offscreen buffer is sized from the applet size read in setupWindow(), and it is only
		// rebuilt when init() runs again.
		setupWindow();
		setupConnect();
		//取得內嵌語法的參數
		Title = getParameter("Title"); 
		// Each numeric parameter goes through Integer.parseInt, so a missing or non-numeric value
		// throws NumberFormatException and init() stops there.
		Style = Integer.parseInt(getParameter("Style"));
		PacketCategory = Integer.parseInt(getParameter("PacketCategory"));
		Port = Integer.parseInt(getParameter("Port")); 

		AllMegaPorts = Integer.parseInt(getParameter("AllMegaPortNums"));  //Mega腳位數目
		AllGigaPorts = Integer.parseInt(getParameter("AllGigaPortNums"));  //Giga腳位數目
		AllTrunkPorts = Integer.parseInt(getParameter("AllTrunkPortNums"));  //Trunk腳位數目


		// Indexes 0 to AllPorts-1 are real ports; the four values just above them select views.
		AllPorts = AllMegaPorts + AllGigaPorts + AllTrunkPorts;
		
		ShowAllPorts = AllPorts + 1;
		ShowMegaPorts = AllPorts + 2;
		ShowGigaPorts = AllPorts + 3;
		ShowTrunkPorts = AllPorts + 4;

		ActivatePortName = new String[AllPorts];
		ActivateMegaPort = new int[AllMegaPorts];
		ActivateGigaPort = new int[AllGigaPorts];
		ActivateTrunkPort = new int[AllTrunkPorts];
		PortName = new String[AllPorts];

		// PortName parameters are numbered from 0 and map one to one onto the global port index
		// used by the active mask.
		for(int i = 0 ; i < AllPorts ; i++)
		{
			String Port_Str = "PortName" + String.valueOf(i);
			PortName[i] = getParameter(Port_Str);
		}

		//初始化資料buf
		if ((Port==ShowMegaPorts)||(Port==ShowGigaPorts)||(Port==ShowTrunkPorts))
		{
			if(Port ==  ShowMegaPorts)
				PORT_NUM = AllMegaPorts;
			else if (Port ==  ShowGigaPorts)
				PORT_NUM = AllGigaPorts;
			else if (Port ==  ShowTrunkPorts)
				PORT_NUM = AllTrunkPorts;

			// Group views keep one current value per port, in column 0 only, while the single-port
			// view below gets one long row for the history.
			data1 = new int [PORT_NUM][1];//port_num 並不是activeports數目 因為接收的變數foreach 是根據AllPort 跑回圈
			data2 = new int [PORT_NUM][1];//port_num 並不是activeports數目 所以PORT_num>activeports 空間便浪費了
			data3 = new int [PORT_NUM][1];
			StopIndex = 0;
			StartIndex = 0;
		}
		else
		{
			data1 = new int [1][ MAX_DATA ];
			data2 = new int [1][ MAX_DATA ];
			data3 = new int [1][ MAX_DATA ];
		}

	}

	//設定視窗
	private void setupWindow()
	{
		// Set the background color.
		setBackground( new Color( 204, 230, 230 ) );
		// Get the current size of graph.
		Width = getSize().width;
		Height = getSize().height;
		// Prepare to draw graph.
		StartX = 70;
		StartY = 35;
		StopX = Width;
		StopY = Height - 20;
		//設定雙緩衝
		offscreenImage = createImage(Width,Height);
		offscreenGraphics = offscreenImage.getGraphics();

		//設定錯誤訊息的字型樣式
		ErrorFontStyle = new Font( "Times New Roman", Font.PLAIN, 16 );
	}


	//檢查連線
	private void setupConnect()
	{
		String Host_Str = null;
		try
		{
			String CodeBase = getCodeBase().toString();
			String result = CodeBase.substring(CodeBase.indexOf("//")+2);//取 "//" 之後的資料
			Host_Str = result.substring(0,result.indexOf("/"));//剔除後面資料
			// A code base host without brackets, an IPv4 address or a host name, is looked up without
			// its port; a bracketed one is taken from between the brackets as an IPv6 literal.
			if(!Host_Str.startsWith("["))
			{
				this.Host = InetAddress.getByName(getCodeBase().getHost());
				v6Flag = false;
				System.out.println("IPv4 : " + this.Host);
			}
			else
			{
				String result1 = CodeBase.substring(CodeBase.indexOf("[")+1);
				Host6 = (Inet6Address)Inet6Address.getByName(result1.substring(0,result1.indexOf("]")));
				v6Flag = true;
			}

		}
		catch(UnknownHostException err)
		{
			// A failed lookup is only printed, and the address field stays null.
			System.out.println("Error : "+err.toString());
		}
	}

	//設定參數
	public void reset()
	{
		// Empties the samples and the window so the chart restarts. It is called by start(), by
		// run() when the history fills, and after a poll succeeds following an error.
		int ports;

		StartIndex = 0;
		StopIndex = 0;

		if ((Port == ShowMegaPorts)||(Port == ShowGigaPorts)||(Port == ShowTrunkPorts)	) 
		{
			if(Port ==  ShowMegaPorts)
				PORT_NUM = AllMegaPorts;
			else if (Port ==  ShowGigaPorts)
				PORT_NUM = AllGigaPorts;
			else if (Port ==  ShowTrunkPorts)
				PORT_NUM = AllTrunkPorts;

			// The active-port index lists are cleared too; paint() rebuilds them from the mask.
			for(ports = 0 ; ports < AllMegaPorts ; ports++)
				ActivateMegaPort[ports] = 0;
			for(ports = 0 ; ports < AllGigaPorts ; ports++)
				ActivateGigaPort[ports] = 0;
			for(ports = 0 ; ports < AllTrunkPorts ; ports++)
				ActivateTrunkPort[ports] = 0;
			
			for(int line = 0; line < PORT_NUM ; line++) 
			{
				for(int i =  0 ; i < 1 ; i++)
				{
					data1[line][i] = 0;
					data2[line][i] = 0;
					data3[line][i] = 0;
				}
			}
		}
		else
		{
			// All MAX_DATA columns are zeroed, not only the drawn window.
			for( ports = 0 ; ports < MAX_DATA ; ports++)
			{
				data1[0][ports] = 0;
				data2[0][ports] = 0;
				data3[0][ports] = 0;
			}
		}
	}

	//開始執行
	public void start()
	{
		// stop() released the data arrays and the IPv4 address, so a restart sets them up again.
		if ( data1 == null )
			init();
		// reset() runs on every start, so a resumed applet begins with a fresh history.
		reset();
		if ( theGraph == null )
		{
			// Set before the thread runs, so that a stop() right after start() ends it.
			StopFlag = 0;
			ThreadFlag = 1;
			theGraph = new Thread( this );
			theGraph.start();
		}
	}

	//重複執行
	public void run()
	{
		// One reply buffer with nine slots per port, sized for every port; a group or single-port
		// poll fills only its own ports, starting from slot 0.
		int data[] = new int[9*AllPorts];

		while ( ThreadFlag == 1 )
		{
			// Group views overwrite column 0 of one row per port. The reply lists the group's
			// ports in order, nine slots each, so port c starts at slot c*9: for c = 2 and
			// category 0, data1 gets data[18] + data[21].
			if(Port == this.ShowMegaPorts) 
			{
				getEtherDeviceTrafficeLoad(ShowMegaPorts,data); 
				for(int countMega = 0 ; countMega < AllMegaPorts ; countMega++)
				{
					switch(PacketCategory)
					{
					case 0:  
						data1[countMega][0] = data[0+ countMega*9] + data[3+ countMega*9];
						data2[countMega][0] = data[1+ countMega*9] + data[4+ countMega*9];
						data3[countMega][0] = data[2+ countMega*9] + data[5+ countMega*9];
						break;
					case 1: 
						data1[countMega][0]  = data[0+ countMega*9];
						data2[countMega][0]  = data[1+ countMega*9];
						data3[countMega][0]  = data[2+ countMega*9];
						break;
					case 2:  
						data1[countMega][0]  = data[3+ countMega*9];
						data2[countMega][0]  = data[4+ countMega*9];
						data3[countMega][0]  = data[5+ countMega*9];
						break; 
					case 3:
						data1[countMega][0]  = data[6+ countMega*9];
						data2[countMega][0] = data[7+ countMega*9];
						data3[countMega][0] = data[8+ countMega*9];
						break;
					}
				}//end of [for Allport回圈]
			}//end of [if 參為所有Mega] 
			else if(Port == this.ShowGigaPorts)
			{
				getEtherDeviceTrafficeLoad(ShowGigaPorts,data);
				for(int countGiga = 0 ; countGiga < AllGigaPorts ; countGiga++)
				{ 
					switch(PacketCategory)
					{
					case 0:

						data1[countGiga][0] = data[0+ countGiga*9] + data[3+ countGiga*9];
						data2[countGiga][0] = data[1+ countGiga*9] + data[4+ countGiga*9];
						data3[countGiga][0] = data[2+ countGiga*9] + data[5+ countGiga*9];
						break;
					case 1: 
						data1[countGiga][0] = data[0+ countGiga*9];
						data2[countGiga][0] = data[1+ countGiga*9];
						data3[countGiga][0]  =data[2+ countGiga*9];
						break;
					case 2:
						data1[countGiga][0]  = data[3+ countGiga*9];
						data2[countGiga][0]  = data[4+ countGiga*9];
						data3[countGiga][0]  = data[5+ countGiga*9];
						break; 
					case 3:
						data1[countGiga][0]  = data[6+ countGiga*9];
						data2[countGiga][0]= data[7+ countGiga*9];
						data3[countGiga][0]= data[8+ countGiga*9];
						break;
					}
				}//end of [for Allport回圈]
			}//end of [else if 參為所有Giga]
			else if(Port == this.ShowTrunkPorts)
			{
				getEtherDeviceTrafficeLoad(ShowTrunkPorts,data);
				for(int countTrunk = 0 ; countTrunk < AllTrunkPorts ; countTrunk++)
				{
					switch(PacketCategory)
					{
					case 0:
						data1[countTrunk][0] = data[0+ countTrunk*9] + data[3+ countTrunk*9];
						data2[countTrunk][0] = data[1+ countTrunk*9] + data[4+ countTrunk*9];
						data3[countTrunk][0] = data[2+ countTrunk*9] + data[5+ countTrunk*9];
						break;
					case 1: 
						data1[countTrunk][0]  = data[0+ countTrunk*9];
						data2[countTrunk][0]  = data[1+ countTrunk*9];
						data3[countTrunk][0]  = data[2+ countTrunk*9];
						break;
					case 2:
						data1[countTrunk][0]  = data[3+ countTrunk*9];
						data2[countTrunk][0]  = data[4+ countTrunk*9];
						data3[countTrunk][0]  = data[5+ countTrunk*9];
						break; 
					case 3:
						data1[countTrunk][0]  = data[6+ countTrunk*9];
						data2[countTrunk][0] = data[7+ countTrunk*9];
						data3[countTrunk][0] = data[8+ countTrunk*9];
						break;
					}
				}//end of [for Allport回圈]
			}//end of [if 參為所有Trunk灣]
			else if(Port <  ShowAllPorts)
			{
				getEtherDeviceTrafficeLoad(Port,data);
		
				switch(PacketCategory)
				{
				case 0:
					data1[0][StopIndex] = data[0] + data[3];
					data2[0][StopIndex] = data[1] + data[4];
					data3[0][StopIndex] = data[2] + data[5];
					break;
				case 1:
					data1[0][StopIndex] = data[0];
					data2[0][StopIndex] = data[1];
					data3[0][StopIndex] = data[2];
					break;
				case 2:
					data1[0][StopIndex] = data[3];
					data2[0][StopIndex] = data[4];
					data3[0][StopIndex] = data[5];
					break;
				case 3:
					data1[0][StopIndex] = data[6];
					data2[0][StopIndex] = data[7];
					data3[0][StopIndex] = data[8];
					break;
				}
			}//end of [else if 單一埠號功能]
			// Repaint is requested after every poll, failed ones included, so paint() can show the
			// error message.
			repaint(); 
			try
			{

				// A group view sleeps 100 ms until it has one sample, and a single port until it
				// has three, which is what the line graph needs before its first segment. While
				// polls fail the sleep is 1 s and retries are counted; otherwise it is INTERVAL
				// seconds.
				if(Port == ShowMegaPorts || Port == ShowGigaPorts || Port == ShowTrunkPorts)
				{
					if(StopIndex == 0 & !ErrorFlags)
					{
						Thread.sleep(100);
					}	
					else if(ErrorFlags == true)
					{
						Thread.sleep(1000);
						Graph_Retry_Time++;
					}
					else
					{
						Thread.sleep(INTERVAL*1000);
						Graph_Retry_Time = 0;
					}
				}
				else 
				{
					if(StopIndex <= 2 & !ErrorFlags)
					{
						Thread.sleep(100);
					}	
					else if(ErrorFlags == true)
					{
						Thread.sleep(1000);
						Graph_Retry_Time++;
					}
					else
					{
						Thread.sleep(INTERVAL*1000);
						Graph_Retry_Time = 0;
					}
				}
			}
			catch( InterruptedException e )
			{
				System.out.println( "Error : " + e.toString() );
			}

			// While fewer than (StopX-StartX)/5 samples are held, only StopIndex grows. After that
			// both indexes move, so the plot shows the newest fixed-width span; with StopX at 570,
			// that span is 100 samples.
			if((Port == ShowMegaPorts || Port == ShowGigaPorts || Port == ShowTrunkPorts) == false)
			{
				if ( StopIndex < MAX_DATA - 1 )
				{
					if (StopIndex < (StopX-StartX)/5)
					{
						StopIndex++;
					}
					else
					{
						StartIndex++;
						StopIndex++;
					}
				}
				else
				{
					// Near MAX_DATA the history is cleared rather than shifted.
					reset();
				}
			}
			else
			{
				// A group view only needs StopIndex at 1 to let paint() draw bars, and it stays
				// there.
				if(StopIndex ==  0)
					StopIndex++;
			}
		}//while end


		// Tells a waiting stop() that the loop has exited.
		StopFlag = 1 ;
	}

	//停止執行
	public void stop()
	{
		// stop() blocks until run() has left its loop and set StopFlag, so the arrays are not
		// released while the thread may still write into them.
		ThreadFlag=0;
		while(StopFlag==0);

		if(  theGraph != null  )
		{
			// Host is cleared along with the arrays; start() then sees data1 as null and calls
			// init(), which looks the host up again.
			this.Host = null;
			if( (Port == ShowMegaPorts || Port == ShowGigaPorts || Port == ShowTrunkPorts)	 )
			{
				if(Port ==  ShowMegaPorts)
					PORT_NUM = AllMegaPorts;
				else if (Port ==  ShowGigaPorts)
					PORT_NUM = AllGigaPorts;
				else if (Port ==  ShowTrunkPorts)
					PORT_NUM = AllTrunkPorts;

				for(int i =0 ; i < PORT_NUM;i++)
				{
					data1[i] = null;
					data2[i] = null;
					data3[i] = null;
				}
			}
			else
			{
				data1[0] = null;
				data2[0] = null;
				data3[0] = null;
			}
			data1 = null;
			data2 = null;
			data3 = null;
			theGraph   = null;
		}
	}

	//繪製圖形
	public void paint ( Graphics g)
	{
		// xend and yend start as the plot width and height; the line branch later reuses xend as
		// its segment counter.
		int xx,yy,xend,yend,data_x,data_y,data_dx,data_dy;

		// Nothing to draw after stop() released the arrays, until init() has made them again (data3
		// last).
		if ( data3 == null )
			return;

		//重置陣列內容
		Exist_PORT_MEGA_NUM = 0;
		Exist_PORT_GIGA_NUM = 0;
		Exist_PORT_TRUNK_NUM = 0;
		// Rebuilds the per-group active lists from the mask on each paint: with 24 Mega and 2 Giga
		// ports, mask bits 0 and 25 put 0 into ActivateMegaPort and 25 into ActivateGigaPort.
		for(int i = 0 ; i < AllPorts ; i++)
		{
			if(((portactive >> i) & 1) == 1)
			{
				// set activeports to array region of mega/giga
				if(i < AllMegaPorts )
				{
					ActivateMegaPort[Exist_PORT_MEGA_NUM] = i;
					Exist_PORT_MEGA_NUM++;
				}		
				if(i >= AllMegaPorts && i < AllMegaPorts + AllGigaPorts)
				{
					ActivateGigaPort[Exist_PORT_GIGA_NUM] = i;
					Exist_PORT_GIGA_NUM++;
				}	
				if(i >= AllMegaPorts + AllGigaPorts && i < AllMegaPorts + AllGigaPorts + AllTrunkPorts)
				{
					ActivateTrunkPort[Exist_PORT_TRUNK_NUM] = i;
					Exist_PORT_TRUNK_NUM++;
				}
			}

		}

		if ( Style == BAR_STYLE )
		{
			xend = StopX-StartX;
			yend = StopY-StartY;
		}
		else
		{
			xend = StopX-StartX;
			yend = StopY-StartY;
		}

		// While polls fail, the old offscreen image is kept. It is replaced by the message only
		// when Graph_Retry_Time reaches 3, after which the count restarts.
		if(ErrorFlags == true)
		{
			if(Graph_Retry_Time == 3)
			{
				offscreenGraphics.setColor( new Color( 204, 230, 230 ) );
				offscreenGraphics.fillRect( 0, 0, Width, Height );
				offscreenGraphics.setFont( ErrorFontStyle );
				FontMetrics fmet = offscreenGraphics.getFontMetrics( ErrorFontStyle );
				offscreenGraphics.setColor( Color.red );
				offscreenGraphics.drawString( ErrorMsg, Width/2 - ( fmet.stringWidth( ErrorMsg ) / 2 ), Height/2 - ( fmet.getHeight() / 2 ) );
				Graph_Retry_Time = 0;
			}
		}
		else
		{
			offscreenGraphics.setColor( new Color( 204, 230, 230 ) );
			offscreenGraphics.fillRect( 0, 0, Width, Height );
			// Draw graph box.
			offscreenGraphics.setColor( Color.black );
			if ( Style == BAR_STYLE )
			{
				offscreenGraphics.fillRect( StartX, StartY, StopX-StartX, StopY-StartY );

				offscreenGraphics.setColor( new Color( 0, 130, 66 ) );
				// Four green lines split the plot height into fifths, matching the six y labels
				// drawn from 0 up to MaxPacketNum.
				for ( yy = 1; yy <= 4; yy++)
					offscreenGraphics.drawLine( StartX, StopY-yend/5*yy, StopX, StopY-yend/5*yy );
			}
			else
			{
				offscreenGraphics.fillRect( StartX, StartY, StopX-StartX, StopY-StartY );

				offscreenGraphics.setColor( new Color( 0, 130, 66 ) );
				for ( yy = 1; yy <= 4; yy++)
				{
					offscreenGraphics.drawLine( StartX, StopY-yend/5*yy, StopX-1, StopY-yend/5*yy );
				}

			}
			// Graph Title.
			Font f = new Font( "Times New Roman", Font.BOLD, 12 );
			offscreenGraphics.setFont( f );
			FontMetrics fmet = offscreenGraphics.getFontMetrics( f );
			offscreenGraphics.setColor( Color.black );
			offscreenGraphics.drawString( Title, Width/2 - ( fmet.stringWidth( Title ) / 2 ), 15 );

			Font f_tmp = new Font( "Arial",  Font.PLAIN, 12 );
			offscreenGraphics.setFont( f_tmp );
			FontMetrics fmet_tmp = offscreenGraphics.getFontMetrics( f_tmp );
			offscreenGraphics.drawString("Packet/sec", 0 ,StartY-15);

			// Draw color guide.
			String str1, str2, str3;
			// Categories 0 to 2 label packet types; category 3 labels the error series, and the
			// third of those has a blank label.
			if (PacketCategory < 3){
				str1 = "Unicast";
				str2 = "Multicast";
				str3 = "Broadcast";
			}
			else{
				str1 = "Tx-Error";
				str2 = "Rx-Error";
				str3 = " ";
			}
			if ( Style == BAR_STYLE )
			{				
				offscreenGraphics.setColor(new Color(40,148,255));
				offscreenGraphics.drawString(str1,StartX-15,StopY+20);
				offscreenGraphics.setColor(Color.red);
				offscreenGraphics.drawString(str2,StartX+xend/2-fmet_tmp.stringWidth(str2)/2-20,StopY+20);
				offscreenGraphics.setColor(new Color( 255, 153, 0 ));
				offscreenGraphics.drawString(str3,StartX+xend-fmet_tmp.stringWidth(str3)-50+5,StopY+20);
			}
			else 
			{				
				offscreenGraphics.setColor(new Color(40,148,255));
				offscreenGraphics.drawString(str1,StartX-5,StopY+20);
				offscreenGraphics.setColor(Color.red);
				offscreenGraphics.drawString(str2,StartX+xend/2-fmet_tmp.stringWidth(str2)/2,StopY+20);
				offscreenGraphics.setColor(new Color( 255, 153, 0 ));
				offscreenGraphics.drawString(str3,StartX+xend-fmet_tmp.stringWidth(str3)-50+5,StopY+20);
			}


		
			offscreenGraphics.setColor( Color.black );
			String tmpPortString ;
			if ( Style == BAR_STYLE )
			{
				if(Port == ShowMegaPorts)
				{
					int A_port_end = 0;//area port end
					// Each active port gets an equal share of the plot width, xend / count, with
					// its name near the middle of that share; a count of 0 is raised to 1 so the
					// division never divides by zero.
					A_port_end = (xend)/Math.max(Exist_PORT_MEGA_NUM,1);//A = area , area port 有幾個port的區塊
					for ( xx = 0; xx < Exist_PORT_MEGA_NUM; xx++)
					{	
						ActivatePortName[xx] = PortName[ActivateMegaPort[xx]];
						offscreenGraphics.drawString(String.valueOf(ActivatePortName[xx]),StartX+A_port_end/2+(xx*A_port_end)+2,StopY+10);
					}
					offscreenGraphics.drawString("Port",StartX-30,StopY+10);
				}
				if(Port == ShowGigaPorts)
				{
					int A_port_end = 0;//area port end
					A_port_end = (xend)/Math.max(Exist_PORT_GIGA_NUM,1);//A = area , area port 有幾個port的區塊
					for ( xx = 0; xx < Exist_PORT_GIGA_NUM; xx++)
					{
						ActivatePortName[xx] = PortName[ActivateGigaPort[xx]];
						offscreenGraphics.drawString(String.valueOf(ActivatePortName[xx]),StartX+A_port_end/2+(xx*A_port_end)+2,StopY+10);
					}
					offscreenGraphics.drawString("Port",StartX-30,StopY+10);
				}		
				if(Port == ShowTrunkPorts)
				{
					int A_port_end = 0;//area port end
					A_port_end = (xend)/Math.max(Exist_PORT_TRUNK_NUM,1);//A = area , area port 有幾個port的區塊
					for ( xx = 0; xx < Exist_PORT_TRUNK_NUM; xx++)
					{	
						ActivatePortName[xx] = PortName[ActivateTrunkPort[xx]];
						offscreenGraphics.drawString(String.valueOf(ActivatePortName[xx]),StartX+A_port_end/2+(xx*A_port_end)+2,StopY+10);
					}
					offscreenGraphics.drawString("Port",StartX-30,StopY+10);
				}
			}
			else 
			{
				offscreenGraphics.drawString("Sec.",StopX-30,StopY+20);
			}
			xx = 0;
			yy = 0;

			switch( Style )
			{
			case BAR_STYLE:
				if(Port ==  this.ShowMegaPorts)
				{
					double baseYMega = 0;
					MaxPacketNum = 0;
					if(StopIndex >= 1)
					{
						for(int portMax = 0; portMax < AllMegaPorts ; portMax++)
						{
							MaxPacketNum = MaxPacketNum > data1[portMax][0] ? MaxPacketNum : data1[portMax][0];
							MaxPacketNum = MaxPacketNum > data2[portMax][0] ? MaxPacketNum : data2[portMax][0];
							MaxPacketNum = MaxPacketNum > data3[portMax][0] ? MaxPacketNum : data3[portMax][0];
						}
					}
					// The scale is the largest value of the three series over the group, rounded
					// up to a multiple of 5, with 10 as the floor for small positive values. A
					// peak of 37 gives 40; with yend 200 that is 5 px per packet/s and labels
					// stepping by 8. A peak of 3 gives 10.
					if ( MaxPacketNum >= 10 ) MaxPacketNum = (int)Math.ceil(MaxPacketNum/5.0) * 5;
					if ( MaxPacketNum < 10 && MaxPacketNum > 0 ) MaxPacketNum = 10;
					if ( MaxPacketNum > 0 )
					{
						baseYMega = (double)yend/MaxPacketNum;
						// xx briefly holds the label step MaxPacketNum/5; with an empty scale
						// every label reads 0.
						xx=MaxPacketNum/5;
					}
					else
					{
						// With no positive values every bar height is 0 times this factor, so the
						// bars stay flat.
						baseYMega = 0.9;
						xx=0;
					}
					offscreenGraphics.setColor(Color.black);
					for ( yy = 0; yy <= 5; yy++)
					{
						tmpPortString = String.valueOf(yy*xx);
						offscreenGraphics.drawString(tmpPortString,StartX-fmet_tmp.stringWidth(tmpPortString),StopY-yend/5*yy+fmet_tmp.getHeight()/2-7);
					}				
					int pass = (xend)/Math.max(Exist_PORT_MEGA_NUM,1);
					if(StopIndex >= 1)
					{
						for ( xx = 0; xx < Exist_PORT_MEGA_NUM; xx++)//使用activemegaPorts
						{
							// Three 4 px bars sit side by side in each port's share, each rising
							// from StopY by value times the factor; a value of 20 at 5 px per unit
							// spans StopY-100 to StopY. Mega rows use the global index directly
							// because Mega ports come first.
							draw3DBar( StartX+pass/2+(xx*pass)+2+2, StopY-(int)(baseYMega*data1[ActivateMegaPort[xx]][0]),StartX+pass/2+(xx*pass)+2+6,StopY ,3,3,new Color(40,148,255),Color.yellow);
							draw3DBar( StartX+pass/2+(xx*pass)+2+7, StopY-(int)(baseYMega*data2[ActivateMegaPort[xx]][0]),StartX+pass/2+(xx*pass)+2+11,StopY ,3,3,Color.red,Color.yellow);
							draw3DBar( StartX+pass/2+(xx*pass)+2+12,StopY-(int)(baseYMega*data3[ActivateMegaPort[xx]][0]),StartX+pass/2+(xx*pass)+2+16,StopY ,3,3,new Color(255,153,0),Color.yellow);
						}
					}
				}//end of [if port ==  ShowMegaPorts]
				else if(Port ==  this.ShowGigaPorts )
				{
					double baseYGiga = 0;
					MaxPacketNum = 0;
					if(StopIndex >= 1)
					{
						for(int portMax = 0; portMax < AllGigaPorts ; portMax++)
						{
							MaxPacketNum = MaxPacketNum > data1[portMax][0] ? MaxPacketNum : data1[portMax][0];
							MaxPacketNum = MaxPacketNum > data2[portMax][0] ? MaxPacketNum : data2[portMax][0];
							MaxPacketNum = MaxPacketNum > data3[portMax][0] ? MaxPacketNum : data3[portMax][0];
						}
					}
					if ( MaxPacketNum >= 10 ) MaxPacketNum = (int)Math.ceil(MaxPacketNum/5.0) * 5;
					if ( MaxPacketNum < 10 && MaxPacketNum > 0 ) MaxPacketNum = 10;
					if ( MaxPacketNum > 0 )
					{
						baseYGiga = (double)yend/MaxPacketNum;
						xx=MaxPacketNum/5;
					}
					else
					{
						baseYGiga = 0.9;
						xx=0;
					}
					offscreenGraphics.setColor(Color.black);
					for ( yy = 0; yy <= 5; yy++)
					{
						tmpPortString = String.valueOf(yy*xx);
						offscreenGraphics.drawString(tmpPortString,StartX-fmet_tmp.stringWidth(tmpPortString),StopY-yend/5*yy+fmet_tmp.getHeight()/2-7);
					}	
					int pass = (xend)/Math.max(Exist_PORT_GIGA_NUM,1);

					if(StopIndex >= 1)
					{
						for ( xx = 0; xx < Exist_PORT_GIGA_NUM; xx++)
						{
							// Giga rows start at global index AllMegaPorts, so it is subtracted to
							// find the row. These bars are 10 px wide and reach from 22 px left to
							// 44 px right of the share's midpoint.
							draw3DBar( StartX+pass/2+(xx*pass)+2+2-26, StopY-(int)(baseYGiga*data1[ActivateGigaPort[xx]-AllMegaPorts][0]),StartX+pass/2+(xx*pass)+2+6-20,StopY ,3,3,new Color(40,148,255),Color.yellow);
							draw3DBar( StartX+pass/2+(xx*pass)+2+7-3,StopY-(int)(baseYGiga*data2[ActivateGigaPort[xx]-AllMegaPorts][0]),StartX+pass/2+(xx*pass)+2+11+3,StopY ,3,3,Color.red,Color.yellow);
							draw3DBar( StartX+pass/2+(xx*pass)+2+12+20,StopY-(int)(baseYGiga*data3[ActivateGigaPort[xx]-AllMegaPorts][0]),StartX+pass/2+(xx*pass)+2+16+26,StopY ,3,3,new Color(255,153,0),Color.yellow);
						}//end of [for 控制長條圖的個數和位置]
					}
				}//end of [if port ==  ShowGigaPorts]
				else if(Port ==  this.ShowTrunkPorts)
				{
					double baseYTrunk = 0;
					MaxPacketNum = 0;
					if(StopIndex >= 1)
					{
						for(int portMax = 0; portMax < AllTrunkPorts ; portMax++)
						{
							MaxPacketNum = MaxPacketNum > data1[portMax][0] ? MaxPacketNum : data1[portMax][0];
							MaxPacketNum = MaxPacketNum > data2[portMax][0] ? MaxPacketNum : data2[portMax][0];
							MaxPacketNum = MaxPacketNum > data3[portMax][0] ? MaxPacketNum : data3[portMax][0];
						}
					}
					if ( MaxPacketNum >= 10 ) MaxPacketNum = (int)Math.ceil(MaxPacketNum/5.0) * 5;
					if ( MaxPacketNum < 10 && MaxPacketNum > 0 ) MaxPacketNum = 10;
					if ( MaxPacketNum > 0 )
					{
						baseYTrunk = (double)yend/MaxPacketNum;
						xx=MaxPacketNum/5;
					}
					else
					{
						baseYTrunk = 0.9;
						xx=0;
					}
					offscreenGraphics.setColor(Color.black);
					for ( yy = 0; yy <= 5; yy++)
					{
						tmpPortString = String.valueOf(yy*xx);
						offscreenGraphics.drawString(tmpPortString,StartX-fmet_tmp.stringWidth(tmpPortString),StopY-yend/5*yy+fmet_tmp.getHeight()/2-7);
					}	
					int pass = (xend)/Math.max(Exist_PORT_TRUNK_NUM,1);
					if(StopIndex >= 1)
					{
						for ( xx = 0; xx < Exist_PORT_TRUNK_NUM; xx++)
						{
							// Trunk rows subtract both earlier groups' counts; the bar placement
							// matches the Giga view.
							draw3DBar( StartX+pass/2+(xx*pass)+2+2-26, StopY-(int)(baseYTrunk*data1[ActivateTrunkPort[xx]-AllMegaPorts-AllGigaPorts][0]),StartX+pass/2+(xx*pass)+2+6-20,StopY ,3,3,new Color(40,148,255),Color.yellow);
							draw3DBar( StartX+pass/2+(xx*pass)+2+7-3,StopY-(int)(baseYTrunk*data2[ActivateTrunkPort[xx]-AllMegaPorts-AllGigaPorts][0]),StartX+pass/2+(xx*pass)+2+11+3,StopY ,3,3,Color.red,Color.yellow);
							draw3DBar( StartX+pass/2+(xx*pass)+2+12+20,StopY-(int)(baseYTrunk*data3[ActivateTrunkPort[xx]-AllMegaPorts-AllGigaPorts][0]),StartX+pass/2+(xx*pass)+2+16+26,StopY ,3,3,new Color(255,153,0),Color.yellow);
						}//end of [for 控制長條圖的個數和位置]
					}
				}//end of [if port ==  ShowTrunkPorts]
				else
				{
					MaxPacketNum = 0;
				}
				break;
			default:  
				// Line style: a vertical grid line every 5 px, one per sample step.
				for ( xx = 1; xx <= (StopX-StartX)/5; xx++)
				{
					offscreenGraphics.setColor(new Color ( 0, 130, 66 ));
					offscreenGraphics.drawLine( StartX+xx*5,StartY,StartX+xx*5,StopY-1 );
				}
				MaxPacketNum = 0;

				// The scale covers only the visible window, so a peak that has scrolled off no
				// longer stretches the axis.
				for ( xx = StartIndex ; xx < StopIndex; xx++ )
				{

					MaxPacketNum = MaxPacketNum > data1[0][xx] ? MaxPacketNum : data1[0][xx];
					MaxPacketNum = MaxPacketNum > data2[0][xx] ? MaxPacketNum : data2[0][xx];
					MaxPacketNum = MaxPacketNum > data3[0][xx] ? MaxPacketNum : data3[0][xx];
				}
				if ( MaxPacketNum >= 10 ) MaxPacketNum = (int)Math.ceil(MaxPacketNum/5.0) * 5;
				if ( MaxPacketNum < 10 && MaxPacketNum > 0 ) MaxPacketNum = 10;
				double baseY;
				if ( MaxPacketNum > 0 )
				{
					baseY = (double)yend/MaxPacketNum;
				}
				else
				{
					baseY = 0.9;
				}
				// Label step for the y axis: with MaxPacketNum at 40 the labels read 0, 8, 16, 24,
				// 32, 40.
				int step = MaxPacketNum/5;
				offscreenGraphics.setColor(Color.black); 
				for ( yy = 0; yy <= 5; yy++)
				{
					tmpPortString = String.valueOf(yy*step);
					offscreenGraphics.drawString(tmpPortString,StartX-fmet_tmp.stringWidth(tmpPortString)-2,StopY-yend/5*yy+fmet_tmp.getHeight()/2-7);
				}
				if( StopIndex > 1 )
				{
					// Segment k joins sample xx-1 to sample xx over x = StartX+5k to StartX+5k+5,
					// starting from StartIndex+2, with xend now counting segments. With StartIndex
					// 0 and StopIndex 4, two segments are drawn: samples 1 to 2 and 2 to 3.
					for ( xx = StartIndex + 2, xend = 0; xx < StopIndex; xx++, xend++ )
					{
						offscreenGraphics.setColor(new Color(40,148,255));
						data_x = StartX+xend*5;
						data_dx = StartX+(xend+1)*5;
						// A sample's y is StopY minus value times baseY, so larger values sit
						// higher.
						data_y = StopY-(int)(baseY*data1[0][xx-1]);
						data_dy = StopY-(int)(baseY*data1[0][xx]);
						offscreenGraphics.drawLine( data_x, data_y, data_dx, data_dy );
						offscreenGraphics.setColor(Color.red);
						data_x = StartX+xend*5;
						data_dx = StartX+(xend+1)*5;
						data_y = StopY-(int)(baseY*data2[0][xx-1]);
						data_dy = StopY-(int)(baseY*data2[0][xx]);
						offscreenGraphics.drawLine( data_x, data_y, data_dx, data_dy );
						offscreenGraphics.setColor(new Color(255,153,0));
						data_x = StartX+xend*5;
						data_dx = StartX+(xend+1)*5;
						data_y = StopY-(int)(baseY*data3[0][xx-1]);
						data_dy = StopY-(int)(baseY*data3[0][xx]);
						offscreenGraphics.drawLine( data_x, data_y, data_dx, data_dy );
						offscreenGraphics.setColor(Color.black);
						// Five time labels, spaced a quarter of the plot width less 20 px and
						// reading pixel offset plus StartIndex*5; they shift as the window
						// scrolls. They are redrawn inside the segment loop, so they appear only
						// once a segment exists: a 500 px plot gives 0, 120, 240, 360 and 480.
						int A_port_end = 20;//avoid the prefix 
						int pass = ((StopX-StartX-A_port_end)/4);
						for ( yy = 0; yy <= 4; yy++)
						{
							tmpPortString = String.valueOf(pass*yy+StartIndex*5);
							offscreenGraphics.drawString(tmpPortString,StartX+pass*yy,StopY+10);
						}	 
					}
				}		 
			}//end of Style main switch
		} // else of ErrorFlags == true
		// One copy of the finished buffer to the screen. While ErrorFlags is set and the retry
		// count is not 3, this repeats the previous frame.
		g.drawImage(offscreenImage,0,0,this);  
	}

	// Just call paint() method when update() method is called.
	public void update( Graphics g )
	{
		// update() normally clears the area first; calling paint() directly lets the buffered
		// image cover everything and avoids flicker.
		paint( g );
	}

	/**
	 * Fills a solid rectangle in c1 from (xx1, yy1) to (xx2, yy2). Callers pass StopY as yy2, so a
	 * bar grows upward as yy1 falls.
	 */
	private void draw3DBar( int xx1, int yy1, int xx2, int yy2, int step_x, int step_y, Color c1, Color c2 )
	{
		offscreenGraphics.setColor( c1 );
		offscreenGraphics.fillRect( xx1, yy1, xx2-xx1, yy2-yy1 );
	}

	/**
	 * Makes one request-reply exchange per call on a fresh socket, sending an 8-byte query for
	 * Port. On a zero result byte it decodes nine counters per port into data and the trailing
	 * active mask into portactive. An IOException sets ErrorFlags; a non-zero result leaves data
	 * and the flags unchanged.
	 */
	private int getEtherDeviceTrafficeLoad( int Port, int data[] )
	{
		int length = 0;
		//get port traffic counter
		Socket sock = null;
		int start = 0;
		try 
		{
			// Request layout: four fixed header bytes, then the Port value in bytes 4 to 7.
			byte[] cmdbuf = new byte[8]; 
			//query for Port traffic flow
			cmdbuf[0] = 5;
			cmdbuf[1] = 0;
			cmdbuf[2] = 0;
			cmdbuf[3] = 4;

			cmdbuf[4] = (byte) (Port & 0xff000000);
			cmdbuf[5] = (byte) (Port & 0xff0000);
			cmdbuf[6] = (byte) (Port & 0xff00);
			cmdbuf[7] = (byte) (Port & 0xff);
			//ReturnData
			int port_num;//回傳資料的埠數
			// The reply carries one record per port of the group, or a single record for a
			// one-port query.
			if ( Port == ShowMegaPorts)
				port_num = AllMegaPorts;
			else if ( Port == ShowGigaPorts)
				port_num = AllGigaPorts;
			else if ( Port == ShowTrunkPorts)
				port_num = AllTrunkPorts;
			else
				port_num = 1;


			byte[] CmdStatus = new byte[2]; 
			// Each port takes 36 bytes, nine 4-byte counters, plus 4 bytes for the mask: a 24-port
			// group reads 24*36+4 = 868 bytes.
			byte[] CookData = new byte[port_num*9*4+4]; 

			if(!v6Flag)
				sock = new Socket (this.Host,SEND_PORT);//使用port 4001
			else
				sock = new Socket (this.Host6,SEND_PORT); 
			// A read that waits more than one second throws SocketTimeoutException, an
			// IOException, and is handled as a failed poll.
			sock.setSoTimeout(1000);
			DataInputStream is = new DataInputStream(sock.getInputStream());
			OutputStream os = sock.getOutputStream();
			os.write(cmdbuf);
			os.flush(); 
			// the first byte of the reply is not checked
			is.read();
			// Only a zero second byte is taken as success.
			int result = is.read();
			if(result == 0)
			{
				is.readFully(CmdStatus,0,2);
				// A reply shorter than expected makes readFully throw EOFException, which is also
				// handled as a failed poll.
				is.readFully(CookData,0,port_num*9*4+4);

				for(int i =  0 ; i <  port_num ; i++)
				{
					// each port carries nine big-endian 32-bit counters
					int base = i*36;
					int counter[] = new int[9];
					for(int k = 0 ; k < 9 ; k++)
					{
						int j = base + k*4;
						counter[k] = ((CookData[j]&0xFF)<<24) + ((CookData[j+1]&0xFF)<<16) + ((CookData[j+2]&0xFF)<<8) + (CookData[j+3]&0xFF);
					}
					// After the loop, start is the last byte of the last port record, so start+1
					// to start+4 are the mask bytes right after the records; for one port these
					// are bytes 36 to 39.
					start = base + 35;

					data[0+i*9]=counter[0];//0
					data[1+i*9]=counter[1];//1
					data[2+i*9]=counter[2];//2
					data[3+i*9]=counter[3];//3
					data[4+i*9]=counter[4];//4
					data[5+i*9]=counter[5];//5

					// Slot 6 takes counter 8, slot 7 counter 6 and slot 8 counter 7; with
					// PacketCategory 3 these feed the series labelled Tx-Error, Rx-Error and the
					// blank label.
					data[6+i*9]=counter[8];//6
					data[7+i*9]=counter[6];//7
					data[8+i*9]=counter[7];//8
				} 

				// the trailing 32-bit mask has bit i set when port i is active
				portactive = ((CookData[start+1]&0xFF)<<24) + ((CookData[start+2]&0xFF)<<16) + ((CookData[start+3]&0xFF)<<8) + (CookData[start+4]&0xFF);
				// The first good reply after a failure clears the flag and restarts the chart, so
				// samples from before and after the outage are not joined.
				if(ErrorFlags)
				{
					ErrorFlags = false;	
					reset();
				}
			}//end of [if(result == 0)]
		}
		catch ( IOException err)
		{
			ErrorFlags = true;
			System.out.println("getEtherDevice Traffic Loading error :" + err.toString()); 
		}
		// The socket is closed whether or not the exchange succeeded.
		try
		{
			if(sock != null)
				sock.close();
		}
		catch (IOException err)
		{
			System.out.println("Close socker error!");
		}

		return length;
	}//end of funtion  
}
