<?xml version="1.0" encoding="utf-8"?>
<!-- Stand-in ad server (see README): the ad list that Apps.load() GETs from Apps.host + "/ad/api.jsp",
     served from this folder at http://127.0.0.1:8086/ with one ad of each kind. -->
<apps>
	<app name="web" type="pop" x="0" y="0" width="320" height="50">
		<param name="URL" value="http://127.0.0.1:8086/adapi/page.html"/>
		<param name="TIME" value="30000"/>
		<param name="INSTALL" value="1"/>
	</app>
	<app name="mingscape" type="pop" x="0" y="60" width="240" height="80">
		<param name="URL" value="http://127.0.0.1:8086/adapi/ad.png"/>
		<param name="APK" value="http://127.0.0.1:8086/adapi/app.apk"/>
		<param name="CLOSE" value="1"/>
	</app>
	<app name="mingscape" type="roll" x="0" y="0" width="120" height="40">
		<param name="URL" value="http://127.0.0.1:8086/adapi/ad.png"/>
		<param name="ANIM" value="alpha"/>
		<param name="DURATION" value="500"/>
		<param name="ALL_TIME" value="3000"/>
	</app>
	<app name="web" type="roll" x="0" y="0" width="200" height="30">
		<param name="URL" value="http://127.0.0.1:8086/adapi/page.html"/>
		<param name="ANIM" value="translate"/>
		<param name="ALL_TIME" value="5000"/>
	</app>
</apps>
