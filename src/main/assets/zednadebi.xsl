<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/data">
<html><head><title>ზედნადები</title>
<style>body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.r{text-align:right}</style></head>
<body>
<h2>სასაქონლო ზედნადები № <xsl:value-of select="number"/></h2>
<p>შედგენის თარიღი: <xsl:value-of select="date"/>&#160;<xsl:value-of select="time"/></p>
<table>
<tr><td>ორგანიზაცია</td><td><xsl:value-of select="buyer_name"/></td><td>ს/კ</td><td><xsl:value-of select="buyer_code"/>&#160;<xsl:value-of select="buyer_license"/></td></tr>
<tr><td>კლიენტი</td><td><xsl:value-of select="customer_name"/></td><td>ს/კ</td><td><xsl:value-of select="customer_code"/>&#160;<xsl:value-of select="customer_license"/></td></tr>
<tr><td>ოპერაციის შინაარსი</td><td colspan="3"><xsl:value-of select="operation_purpose"/></td></tr>
<tr><td>ტრანსპორტირების დაწყების ადგილი</td><td colspan="3"><xsl:value-of select="transp_start"/></td></tr>
<tr><td>ტრანსპორტირების დასრულების ადგილი</td><td colspan="3"><xsl:value-of select="transp_end"/></td></tr>
<tr><td>ტრანსპორტის სახე</td><td><xsl:value-of select="transport_type"/></td><td>სახელმწიფო ნომერი</td><td><xsl:value-of select="transport_number"/></td></tr>
<tr><td>მძღოლის პირადი ნომერი</td><td><xsl:value-of select="driver_code"/></td><td>ტრანსპორტირების ხარჯი</td><td><xsl:value-of select="transport_xarji"/></td></tr>
<tr><td>ტრანსპორტირების დაწყება</td><td colspan="3"><xsl:value-of select="prod_date"/>&#160;<xsl:value-of select="prod_time"/></td></tr>
</table>
<xsl:for-each select="products/page">
<table style="margin-top:8px">
<xsl:if test="position() &gt; 1"><xsl:attribute name="style">margin-top:8px;page-break-before:always</xsl:attribute></xsl:if>
<tr><th>№</th><th>დასახელება</th><th>კოდი</th><th>ერთეული</th><th>რაოდენობა</th><th>ერთ. ფასი</th><th>თანხა</th></tr>
<xsl:for-each select="product">
<tr><td><xsl:value-of select="num + 1"/></td><td><xsl:value-of select="name"/></td><td><xsl:value-of select="code"/></td><td><xsl:value-of select="unit"/></td><td class="r"><xsl:value-of select="amount"/></td><td class="r"><xsl:value-of select="unit_price"/></td><td class="r"><xsl:value-of select="price"/></td></tr>
</xsl:for-each>
</table>
</xsl:for-each>
<p><b>სულ თანხა: <xsl:value-of select="full_amount"/></b></p>
<p>ამობეჭდვის თარიღი: <xsl:value-of select="print_date"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
