package idreader.sdk.card.protocol;

import java.util.Date;

/**
 * String fields start as empty strings, not null, and timestamp starts at the creation time.
 */
public class DeviceInfo {

	public String serialNumber=	"";
	public String deviceModel=	"";
	public String firmwareVersion=	"";
	public Date timestamp=	new Date();
	public String sessionId=	"";
	public String address=	"";
	public String manufacturer=	"";
	public String token=	"";
	public String deviceName=	"";
	public String version=	"";
	public String name=	"";
	public String idNumber=	"";
	public String issuer=	"";
	public String endDate=	"";
	public String cardType=	"";
	/**设置姓名*/
	public void setName(String name) {
		this.name = name;
	}
	/**设置证件号码*/
	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
	/**设置签发机关*/
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	/**设置有效期截止日期*/
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	/**设置证件类型：" " 居民身份证，"I" 外国人永久居留证，"J" 港澳台居民居住证*/
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	/**不保存该值*/
	public void setDescription(String d) {
		
	}
	/**不保存该值*/
	public void setOptional(String a) {
		
	}
	
	public String getRemark() {
		return remark;
	}




	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
 
	/**
	 * Each instance has its own 1024-byte payload. setPayload replaces the reference rather than
	 * copying into the array.
	 */
	public byte[] payload=	 new byte[1024];
         
		public byte[] getPayload() {
			return payload;
		}



		public void setPayload(byte[] payload) {
			this.payload = payload;
		}



		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String title=	 "";
		public String label=	 "";

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public String note=	 "";
		
		public String remark=	 "";





		
		/**
		 * Static, so every DeviceInfo shares one receive and one transmit buffer. A write through
		 * any instance's getter is visible to all.
		 */
		public static byte[] rxBuffer = new byte[1024];
		
		
		
		public static byte[] txBuffer = new byte[1024];
		/**设置序列号*/
		public void setSerialNumber(String serial) {
			 this.serialNumber=serial;
		}
		/**设置设备型号*/
		public void setDeviceModel(String product) {
			 this.deviceModel=product;
		}
		/**获取设备型号*/
		public String getDeviceModel(){
			return  deviceModel ;
		}
		
		public String getSerialNumber(){
			return  serialNumber ;
		}

		
		/**设置固件版本*/
		public void setFirmwareVersion(String firmware) {
			 this.firmwareVersion=firmware;
		}
		/**获取固件版本*/
		public String getFirmwareVersion(){
			return  firmwareVersion ;
		}
		
		/**设置时间戳*/
		public void setTimestamp(Date date) {
			 this.timestamp=date;
		}
		/**获取时间戳*/
		public Date getTimestamp(){
			return  timestamp ;
		}
		/**获取会话ID*/
		public String getSessionId(){
			return  sessionId ;
		}
		
		/**设置会话ID*/
		public void setSessionId(String sessionId) {
			 this.sessionId=sessionId;
		}
		
		/**
		 * 设置设备地址
		 */
		public void setAddress(String address) {
			 this.address=address;
		}
		/**获取设备地址*/
		public String getAddress(){
			return  address ;
		}
		
		/**
		 * 获取设备厂商名*/
		public String getManufacturer() {
			 return manufacturer;
		}
		
		/**设置设厂商名*/
		public void setManufacturer(String manufacturer) {
			this.manufacturer = manufacturer;
		}
		/**获取通信令牌*/
		public String getToken() {
			 return token;
		}
		
		/**设置通信令牌*/
		public void setToken(String token) {
			this.token = token;
		}
		/**获取设备名称*/
		public String  getDeviceName() {
			 return deviceName;
		}
		
		/**设置设备名称*/
		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
		/**
		 * 设置版本
		 * @param v
		 */
		public void setVersion(String v) {
			version=v;
			
		}
		
		/**
		 * 获取版本
		 * @return
		 */
		public String getVersion() {
			return version;
			
		}
		
		/**返回共享的接收缓冲区*/
		public byte[] getRxBuffer() {
			
			return rxBuffer;
			
		}
		
		
		/**返回共享的发送缓冲区*/
		public byte[] getTxBuffer() {
			
			return txBuffer;
			
		}
		
		/**替换共享的发送缓冲区*/
		public void setTxBuffer(byte[] wltdata) {
			   // Replaces the shared buffer for all instances. Arrays obtained earlier from
			   // getTxBuffer still point at the old one.
			   txBuffer=wltdata;
			
		}

}
