package idreader.sdk.card.protocol;

import java.util.Date;

/**
 * One ID card as read. String fields start as empty strings, not null, and birthDate starts at
 * the creation time.
 */
public class DeviceInfo {

	public String serialNumber=	"";
	public String sex=	"";
	public String nation=	"";
	public Date birthDate=	new Date();
	public String homeAddress=	"";
	public String address=	"";
	public String manufacturer=	"";
	public String startDate=	"";
	public String deviceName=	"";
	public String uid=	"";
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
	public void setCountryName(String countryName) {
		
	}
	
	public String getPassNumber() {
		return passNumber;
	}




	public void setPassNumber(String passNumber) {
		this.passNumber = passNumber;
	}

	public String getCertVersion() {
		return certVersion;
	}

	public void setCertVersion(String certVersion) {
		this.certVersion = certVersion;
	}
 
	/**
	 * Each instance has its own 1024-byte fingerprint data. setFingerprintData replaces the
	 * reference rather than copying into the array.
	 */
	public byte[] fingerprintData=	 new byte[1024];
         
		public byte[] getFingerprintData() {
			return fingerprintData;
		}



		public void setFingerprintData(byte[] fingerprintData) {
			this.fingerprintData = fingerprintData;
		}



		public String getChineseName() {
			return chineseName;
		}

		public void setChineseName(String chineseName) {
			this.chineseName = chineseName;
		}

		public String chineseName=	 "";
		public String certVersion=	 "";

		public String getIssueCount() {
			return issueCount;
		}

		public void setIssueCount(String issueCount) {
			this.issueCount = issueCount;
		}

		public String issueCount=	 "";
		
		public String passNumber=	 "";





		
		/**
		 * Static, so every DeviceInfo shares one receive buffer and one photo. A write through any
		 * instance's getter is visible to all.
		 */
		public static byte[] rxBuffer = new byte[1024];
		
		
		
		public static byte[] photoData = new byte[1024];
		/**设置序列号*/
		public void setSerialNumber(String serial) {
			 this.serialNumber=serial;
		}
		/**设置性别*/
		public void setSex(String sex) {
			 this.sex=sex;
		}
		/**获取性别*/
		public String getSex(){
			return  sex ;
		}
		
		public String getSerialNumber(){
			return  serialNumber ;
		}

		
		/**设置民族*/
		public void setNation(String nation) {
			 this.nation=nation;
		}
		/**获取民族*/
		public String getNation(){
			return  nation ;
		}
		
		/**设置出生日期*/
		public void setBirthDate(Date date) {
			 this.birthDate=date;
		}
		/**获取出生日期*/
		public Date getBirthDate(){
			return  birthDate ;
		}
		/**获取住址*/
		public String getHomeAddress(){
			return  homeAddress ;
		}
		
		/**设置住址*/
		public void setHomeAddress(String homeAddress) {
			 this.homeAddress=homeAddress;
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
		/**获取有效期起始日期*/
		public String getStartDate() {
			 return startDate;
		}
		
		/**设置有效期起始日期*/
		public void setStartDate(String startDate) {
			this.startDate = startDate;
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
		 * 设置卡片UID
		 * @param v
		 */
		public void setUid(String v) {
			uid=v;
			
		}
		
		/**
		 * 获取卡片UID
		 * @return
		 */
		public String getUid() {
			return uid;
			
		}
		
		/**返回共享的接收缓冲区*/
		public byte[] getRxBuffer() {
			
			return rxBuffer;
			
		}
		
		
		/**返回共享的照片数据*/
		public byte[] getPhotoData() {
			
			return photoData;
			
		}
		
		/**替换共享的照片数据*/
		public void setPhotoData(byte[] wltdata) {
			   // Replaces the shared photo for all instances. Arrays obtained earlier from
			   // getPhotoData still point at the old one.
			   photoData=wltdata;
			
		}

}
